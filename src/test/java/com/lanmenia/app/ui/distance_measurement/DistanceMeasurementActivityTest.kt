/*
 * Tests the distance measurement screen. The origin is a vehicle chosen through the in-screen
 * search or a point tapped on the map, and the destination is a tapped point or an address found
 * by the places search. Each test checks the straight line drawn between the two points, the
 * labels and the distance text.
 */
package com.lanmenia.app.ui.distance_measurement

import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.TestServer
import com.lanmenia.app.TestServer.Companion.rows
import com.lanmenia.app.ui.menu.menu_car_map.LiveMap
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Distance measurement, opened from the live map. */
@RunWith(RobolectricTestRunner::class)
class DistanceMeasurementActivityTest {

    @get:Rule
    val testServer = TestServer()

    @Test
    fun distanceBetweenAVehicleAndATappedPointIsShown() {
        // The screen is opened from the live map's distance button, so it starts with that intent.
        val live = LiveMap(grouping = false)
        TestServer.waitUntil { "AB-1234" in live.titles() }
        live.click(R.id.fab_map_distance)
        val activity = Robolectric.buildActivity(DistanceMeasurementActivity::class.java, shadowOf(live.activity).nextStartedActivity).setup().get()
        lateinit var map: GoogleMap
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }

        activity.findViewById<View>(R.id.tvOrigin).performClick()
        activity.findViewById<TabLayout>(R.id.sliding_tabs).getTabAt(1)!!.select()
        activity.findViewById<EditText>(R.id.searchInput).setText("AB")
        // The search result appears only after a second on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rows(activity.findViewById<RecyclerView>(R.id.recycler)).single().performClick()
        TestServer.waitUntil { map.markers.size == 1 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.searchPanel).visibility)

        map.performMapClick(LatLng(56.9496, 24.1215))

        // Same latitude: 0.0163 degrees of longitude at about 56.95 north is 0.0163 × 111.32 km ×
        // 0.545, about 0.99 km.
        assertEquals(listOf(LatLng(56.9496, 24.1052), LatLng(56.9496, 24.1215)), map.polylines.single().points)
        assertEquals("0.99 km", activity.findViewById<TextView>(R.id.tvDistance).text)
    }

    @Test
    fun anAddressFoundInThePlacesLookUpBecomesTheDestination() {
        val activity = Robolectric.buildActivity(DistanceMeasurementActivity::class.java).setup().get()
        lateinit var map: GoogleMap
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // Without a vehicle chosen, the first map tap sets the origin.
        map.performMapClick(LatLng(56.9496, 24.1052))

        activity.findViewById<View>(R.id.tvDestination).performClick()
        activity.findViewById<EditText>(R.id.searchInput).setText("riga")
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        TestServer.waitUntil { rows(recycler).size == 2 }
        rows(recycler).single { it.findViewById<TextView>(R.id.tvAddress).text == "Eksporta iela 1, Riga" }.performClick()

        TestServer.waitUntil { map.polylines.isNotEmpty() }
        assertEquals(listOf(LatLng(56.9496, 24.1052), LatLng(56.9668, 24.103)), map.polylines.single().points)
        // A tapped origin has no address, so it shows its coordinates to five decimals.
        assertEquals("56.94960, 24.10520", activity.findViewById<TextView>(R.id.tvOrigin).text)
        assertEquals("Eksporta iela 1, Riga", activity.findViewById<TextView>(R.id.tvDestination).text)
        // About 1.91 km north and 0.13 km west combine to about 1.92 km.
        assertEquals("1.92 km", activity.findViewById<TextView>(R.id.tvDistance).text)
    }
}
