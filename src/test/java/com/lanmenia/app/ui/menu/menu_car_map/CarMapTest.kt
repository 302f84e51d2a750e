/*
 * Drives the live map tab through LiveMap, which opens the tab against the test server and gives
 * access to the map, markers by title, clicks and shown sheets. Tests wait for the markers to
 * arrive, then act through the map's gesture and click calls and through the sheets' views. They
 * check the map state, such as camera, polylines, polygons, circles and overlays, along with the
 * settings the server stored, which mapSetting reads. One test instead compares
 * MarkerIconGenerator outputs directly, drawn with native graphics so bitmaps can be compared
 * pixel by pixel.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.ActionBar
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.TestServer
import com.lanmenia.app.TestServer.Companion.rows
import com.lanmenia.app.ui.beacons_search.BeaconsSearchFragment
import com.lanmenia.app.ui.map_beacon.MapBeaconDetailFragment
import com.lanmenia.app.ui.map_nearby_vehicle_list.MapNearbyVehicleListFragment
import com.lanmenia.app.ui.map_settings.MapSettingsDialogFragment
import com.lanmenia.app.ui.map_vehicle_info.MapVehicleInfoFragment
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.utils.MarkerIconGenerator
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The live map tab: its markers, camera, selection, settings sheet and map sheets. */
@RunWith(RobolectricTestRunner::class)
class CarMapTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * The three vehicle titles that a full set of markers must contain.
     */
    private val vans = setOf("AB-1234", "CD-5678", "EF-9012")

    /**
     * Reads one stored map_settings value as a string, so flags come back as text, which is why
     * they are compared with 0 and 1 as strings.
     */
    private fun mapSetting(name: String) =
        testServer.server.user("anna@example.com").getAsJsonObject("map_settings").get(name).asString

    /**
     * True only when every vehicle's marker lies inside the visible bounds.
     */
    private fun LiveMap.allVehiclesInView() =
        vans.all { map.projection.visibleRegion.latLngBounds.contains(marker(it).position) }

    /**
     * Reads a text view from a sheet's dialog, and fails if the dialog is not showing.
     */
    private fun DialogFragment.text(id: Int) = dialog.findViewById<TextView>(id).text.toString()

    @Test
    fun vehiclesShowWithTheirIconsAndAllCarsFitsThemAgain() {
        val live = LiveMap(grouping = false)
        TestServer.waitUntil { live.titles().containsAll(vans) }
        // Every vehicle marker must carry a generated bitmap.
        assertTrue(vans.all { live.marker(it).icon.bitmap != null })
        assertTrue(live.allVehiclesInView())

        // moveCameraByGesture marks the move as user-made, and the All cars button is expected to
        // appear after it.
        live.map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(LatLng(57.3, 24.6), 15f))
        val allCars = live.activity.findViewById<View>(R.id.bAllCars)
        assertEquals(View.VISIBLE, allCars.visibility)
        // The click must fit all vehicles into view again and hide the button.
        allCars.performClick()

        assertTrue(live.allVehiclesInView())
        assertEquals(View.GONE, allCars.visibility)
    }

    @Test
    fun liveMapOpensInTheMenuHolderWithABackButton() {
        val live = LiveMap(grouping = false, inHolder = true)
        TestServer.waitUntil { live.titles().containsAll(vans) }
        val options = live.activity.supportActionBar!!.displayOptions
        // Masks both flags, so the up arrow must be on and the title flag off. For example, UP
        // alone masked gives UP, while UP plus TITLE would give both and fail.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, options and (ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE))
    }

    @Test
    fun chosenVehicleIsFollowedWithItsLiveRoute() {
        val live = LiveMap(grouping = false)
        // Also waits for a socket listener on the server, since the route below depends on
        // positions streaming in.
        TestServer.waitUntil { "AB-1234" in live.titles() && testServer.server.socketUsers().isNotEmpty() }
        val start = live.marker("AB-1234").position

        live.map.performMarkerClick(live.marker("AB-1234"))

        assertEquals("AB-1234", live.shown<MapVehicleInfoFragment>().text(R.id.tvTitle))
        // The marker must move east by more than 0.0005 degrees of longitude, which shows that
        // positions keep arriving while the vehicle is followed.
        TestServer.waitUntil { live.map.polylines.size == 1 && live.marker("AB-1234").position.longitude > start.longitude + 0.0005 }
        val route = live.map.polylines.single().points
        // The route starts where the marker stood before the click, within 1e-4 degrees.
        assertEquals(start.latitude, route.first().latitude, 1e-4)
        // The camera keeps centring on the moving marker.
        TestServer.waitUntil { live.map.cameraPosition.target == live.marker("AB-1234").position }

        // a standing vehicle next: the last one's route goes, and no route is drawn for it
        live.map.performMarkerClick(live.marker("CD-5678"))
        TestServer.waitUntil { live.map.cameraPosition.target == live.marker("CD-5678").position }
        assertEquals(0, live.map.polylines.size)
    }

    @Test
    fun aVehicleFollowedAgainGetsEveryPositionOfABurstWithAnotherVehicle() {
        val live = LiveMap(grouping = false)
        TestServer.waitUntil { "AB-1234" in live.titles() && testServer.server.socketUsers().isNotEmpty() }
        // Follows AB-1234, switches to CD-5678, then goes back, so AB-1234 is followed a second
        // time.
        for (number in listOf("AB-1234", "CD-5678", "AB-1234")) {
            live.map.performMarkerClick(live.marker(number))
            TestServer.waitUntil { live.map.cameraPosition.target == live.marker(number).position }
        }
        TestServer.waitUntil { live.map.polylines.size == 1 }
        // Point count before the burst.
        val points = live.map.polylines.single().points.size

        // two ticks of the socket, each sending both vehicles' positions, before the main thread runs
        Thread.sleep(1100)
        // idle runs both ticks' queued main-thread work together. Each of AB-1234's two updates
        // must add a point, so the route grows by at least two.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(live.map.polylines.single().points.size >= points + 2)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun routeAndFuelStopIconsShowNoBadgeOfAnEarlierCarIcon() {
        // One generator draws a car icon first and the other stays unused, so any leftover badge
        // would make their bitmaps differ.
        val used = MarkerIconGenerator(ApplicationProvider.getApplicationContext())
        val fresh = MarkerIconGenerator(ApplicationProvider.getApplicationContext())
        used.createCarIcon("AB", "AB-1234", "driving", "90", false, R.drawable.ic_star_selected)
        // sameAs compares pixels. The NATIVE graphics mode makes the drawing real, so the
        // comparison means something.
        assertTrue(used.createRouteMarkerIcon(3).bitmap.sameAs(fresh.createRouteMarkerIcon(3).bitmap))
        used.createCarIcon("AB", "AB-1234", "driving", "90", false, R.drawable.ic_star_selected)
        assertTrue(used.createFuelStopIcon(true).sameAs(fresh.createFuelStopIcon(true)))
    }

    @Test
    fun iconGroupingClustersCloseVehiclesOnlyWhileOn() {
        val live = LiveMap(grouping = true)
        // A marker without a title is a cluster.
        TestServer.waitUntil { live.map.markers.any { it.title == null } }
        // Only EF-9012 stands apart; the other two vehicles are inside the cluster.
        assertEquals(setOf("EF-9012"), live.titles().intersect(vans))
        assertNotNull(live.map.markers.single { it.title == null }.icon.bitmap)

        live.click(R.id.fab_map_settings)
        // The cluster switch in the settings sheet turns grouping off.
        live.shown<MapSettingsDialogFragment>().dialog.findViewById<View>(R.id.swCluster).performClick()

        TestServer.waitUntil { live.titles().containsAll(vans) && live.map.markers.none { it.title == null } }
        // The server stores the setting as the string 0.
        TestServer.waitUntil { mapSetting("cluster") == "0" }
    }

    @Test
    fun mapSettingsApplyToTheMapAndAreSent() {
        val live = LiveMap(grouping = false)
        TestServer.waitUntil { "Depot gate" in live.titles() }
        live.click(R.id.fab_map_settings)
        val sheet = live.shown<MapSettingsDialogFragment>().dialog

        sheet.findViewById<View>(R.id.rbSatellite).performClick()
        sheet.findViewById<View>(R.id.swTraffic).performClick()
        sheet.findViewById<View>(R.id.swTerritories).performClick()
        sheet.findViewById<View>(R.id.swBeacons).performClick()

        // Map type 2 is Google Maps' satellite type.
        assertEquals(2, live.map.mapType)
        assertTrue(live.map.isTrafficEnabled)
        // After the territory and beacon switches are toggled, two territory polygons appear and
        // the Depot gate beacon marker goes.
        TestServer.waitUntil { live.map.polygons.size == 2 && "Depot gate" !in live.titles() }
        TestServer.waitUntil { mapSetting("type") == "satellite" && mapSetting("traffic") == "1" && mapSetting("territories") == "1" }

        sheet.findViewById<View>(R.id.rbOsm).performClick()
        // Choosing OSM adds one tile overlay and shows the attribution toast.
        assertEquals(1, live.map.tileOverlays.size)
        assertEquals(live.app.getString(R.string.powered_by_open_street_map), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun vehicleSheetOpensTheVehicleDetails() {
        val live = LiveMap(grouping = false)
        TestServer.waitUntil { "CD-5678" in live.titles() }
        live.map.performMarkerClick(live.marker("CD-5678"))

        live.shown<MapVehicleInfoFragment>().dialog.findViewById<View>(R.id.bDetails).performClick()

        val started = shadowOf(live.activity).nextStartedActivity
        assertEquals("com.lanmenia.app.ui.car_detail.CarDetailActivity", started.component!!.className)
        // The detail extra is a serializable Detail whose id, 102, is the clicked vehicle's id.
        assertEquals("102", (started.getSerializableExtra("detail") as Detail).id)
    }

    @Test
    fun overlappingVehiclesAtTheClosestZoomAreListedToChooseFrom() {
        val live = LiveMap(grouping = false)
        TestServer.waitUntil { "CD-5678" in live.titles() }
        // Moves vehicle 102 in the shared map markers value to the given coordinates so that its
        // marker overlaps the one clicked next.
        live.app.getAppComponent().getMapMarkers().value!!.vehicles.single { it.id == "102" }.apply { lat = 56.9496; lng = 24.1052 }
        // At zoom 21 overlapping markers are not told apart, so the click opens a list instead.
        live.map.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(LatLng(56.9496, 24.1052), 21f))

        live.map.performMarkerClick(live.marker("AB-1234"))
        val list = live.shown<MapNearbyVehicleListFragment>().dialog.findViewById<RecyclerView>(R.id.recycler)
        val row = rows(list).single { it.findViewById<TextView>(R.id.tvTitle).text == "CD-5678" }
        // Both overlapping vehicles are listed.
        assertEquals(2, rows(list).size)
        row.performClick()

        // Choosing a row closes the list and opens that vehicle's sheet.
        TestServer.waitUntil { live.activity.supportFragmentManager.fragments.none { it is MapNearbyVehicleListFragment } }
        assertEquals("CD-5678", live.shown<MapVehicleInfoFragment>().text(R.id.tvTitle))
    }

    @Test
    fun beaconSearchShowsTheChosenBeaconWithItsArea() {
        val live = LiveMap(grouping = false)
        TestServer.waitUntil { "Port warehouse" in live.titles() }
        live.click(R.id.fab_map_beacons)
        val search = live.shown<BeaconsSearchFragment>().view!!
        search.findViewById<EditText>(R.id.searchInput).setText("port")
        // Advances the main looper's clock by one second so that the search's delayed work runs
        // before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val found = rows(search.findViewById(R.id.recycler))
        assertEquals(listOf("Port warehouse"), found.map { it.findViewById<TextView>(R.id.tvTitle).text.toString() })

        found.single().performClick()

        assertEquals("Port warehouse", live.shown<MapBeaconDetailFragment>().text(R.id.tvTitle))
        TestServer.waitUntil { live.activity.supportFragmentManager.fragments.none { it is BeaconsSearchFragment } }
        // The camera centres on the beacon's marker at zoom 16, and its area is a circle of about
        // 100 metres with no route drawn.
        assertEquals(live.marker("Port warehouse").position, live.map.cameraPosition.target)
        assertEquals(16f, live.map.cameraPosition.zoom)
        assertEquals(100.0, live.map.circles.single().radius, 1.0)
        assertNull(live.map.polylines.firstOrNull())
    }
}
