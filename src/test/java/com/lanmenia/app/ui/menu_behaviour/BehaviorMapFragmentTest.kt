/*
 * Drives the behaviour tab's map page, which shows one day's trips for a chosen driver or vehicle
 * as polylines and markers, along with an event list in a bottom sheet. The tests step the day
 * with the arrows and the date picker, and check the list texts, the map shapes and the date
 * label. They check that a late answer for an older day is dropped, and that the sheet's list
 * height tracks the coordinator's height after its view is rebuilt or the activity restarts. The
 * filter tests follow the chooser dialog into BehaviorFilterActivity and hand its result back,
 * which is then checked in the map and in the stored prefs.
 */
package com.lanmenia.app.ui.menu_behaviour

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.database.model.DriverRealm
import com.lanmenia.app.dialogs.BehaviorChooseCarOrDriverDialog
import com.lanmenia.app.ui.behavior_event.BehaviorEventActivity
import com.lanmenia.app.ui.behavior_filter.BehaviorFilterActivity
import com.lanmenia.app.ui.menu_behaviour.fragments.map.BehaviorMapFragment
import draugiemgroup.mapon.R
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class BehaviorMapFragmentTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * Returns a Calendar, not a string, so that tests can both format it for the label and feed it
     * to the date picker.
     */
    private fun day(offset: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }

    private fun openMap(): Triple<Activity, View, GoogleMap> {
        val (activity, menu) = openBehaviourTab()
        val fragment = menu.childFragmentManager.fragments.first { it is BehaviorMapFragment }
        // Read at the return, so this expects getMapAsync to have called back by then; otherwise
        // the lateinit read throws UninitializedPropertyAccessException.
        lateinit var map: GoogleMap
        (fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        return Triple(activity, fragment.view!!, map)
    }

    @Test
    fun yesterdayOfTheFirstDriverWithOtherDays() {
        val (activity, view, map) = openMap()
        val list = view.findViewById<RecyclerView>(R.id.rvInfoList)
        // "Harsh braking" appears only once the day's events have been fetched and bound.
        TestServer.waitUntil { list.texts().contains("Harsh braking") }

        // The map page starts filtered on a driver, the first one in the data.
        assertEquals(listOf("Driver", "John Smith"), listOf(R.id.tvFilterTitle, R.id.tvFilterSubtitle).map { view.findViewById<TextView>(it).text.toString() })
        // The map page labels a single day in dd/MM/yyyy form, starting from yesterday.
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(day(-1).time), view.findViewById<TextView>(R.id.tvDateText).text)
        assertEquals(listOf("Events", "Speeding", "1", "Harsh braking", "1", "Harsh acceleration", "0"), list.texts())
        // Yesterday's data draws two polylines, with 3 and 2 points.
        assertEquals(listOf(3, 2), map.polylines.map { it.points.size })
        // The marker tags are compared as plain strings, as the fragment sets them.
        assertEquals(listOf("0-1"), map.markers.map { it.tag })

        (list.withText("Speeding")!!.parent as View).performClick()
        val event = shadowOf(activity).nextStartedActivity
        assertEquals(BehaviorEventActivity::class.java.name, event.component!!.className)
        // The event screen gets the current driver's id as the "id" string extra.
        assertEquals(listOf("11", "speeding", "driver"), listOf("id", "event_id", "type").map { event.getStringExtra(it) })

        view.findViewById<View>(R.id.ivArrowLeft).performClick()
        // The day before yesterday has no driving, so the list says so and the map is cleared of
        // markers and polylines alike.
        TestServer.waitUntil { list.texts().contains("No driving in this period") }
        assertEquals(0, map.markers.size + map.polylines.size)

        // The earlier day's answer comes last, and is not shown
        val held = testServer.holdAnswers(requestDay(-3)) { view.findViewById<View>(R.id.ivArrowLeft).performClick() }
        view.findViewById<View>(R.id.ivArrowRight).performClick()
        view.findViewById<View>(R.id.ivArrowRight).performClick()
        TestServer.waitUntil { list.texts().contains("Harsh braking") }
        held.release()
        // After release, the markers are still yesterday's, so the late answer was ignored.
        assertEquals(listOf("0-1"), map.markers.map { it.tag })

        view.findViewById<View>(R.id.ivCalendar).performClick()
        val tenDaysAgo = day(-10)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(tenDaysAgo[Calendar.YEAR], tenDaysAgo[Calendar.MONTH], tenDaysAgo[Calendar.DAY_OF_MONTH])
            // Unlike the summary's period dialog, the map takes a single day from a plain
            // DatePickerDialog and applies it on the positive button.
            getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        }
        TestServer.waitUntil { map.markers.size == 1 }
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(tenDaysAgo.time), view.findViewById<TextView>(R.id.tvDateText).text)
    }

    @Test
    fun listFollowsTheHeightAndSheetAfterARestartOrANewView() {
        val (activity, menu) = openBehaviourTab()
        val fragment = menu.childFragmentManager.fragments.first { it is BehaviorMapFragment }
        // The peek height of the bottom sheet; the list is sized to the space left above the peek.
        val peek = activity.resources.getDimensionPixelSize(R.dimen.dp_96)
        // Detaching and attaching the fragment destroys and recreates its view, so the sizing must
        // be set up again for the new view.
        menu.childFragmentManager.beginTransaction().detach(fragment).commitNow()
        menu.childFragmentManager.beginTransaction().attach(fragment).commitNow()
        // Runs the work posted to the main looper, including the layout pass that sets the list
        // height.
        shadowOf(Looper.getMainLooper()).idle()
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.rvInfoList)
        assertEquals(fragment.view!!.findViewById<View>(R.id.mainCoordinator).height - peek, list.layoutParams.height)
        (fragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { it.performMapClick(LatLng(56.95, 24.1)) }
        TestServer.waitUntil { BottomSheetBehavior.from(list).state == BottomSheetBehavior.STATE_HIDDEN }

        // Stopping and starting the activity must keep the layout listener working for the same
        // view.
        InstrumentationRegistry.getInstrumentation().apply { callActivityOnStop(activity); callActivityOnStart(activity) }
        // A forced layout to 1234 px plus a global-layout dispatch stands in for a change of
        // screen height; the list height must follow it.
        fragment.view!!.findViewById<View>(R.id.mainCoordinator).apply { layout(0, 0, 1000, 1234); viewTreeObserver.dispatchOnGlobalLayout() }
        assertEquals(1234 - peek, list.layoutParams.height)
    }

    @Test
    fun filterChoosesAVehicleThroughTheFilterScreen() {
        val (activity, view, map) = openMap()
        val list = view.findViewById<RecyclerView>(R.id.rvInfoList)
        TestServer.waitUntil { list.texts().contains("Harsh braking") }

        view.findViewById<View>(R.id.tvFilter).performClick()
        val dialog = ShadowDialog.getLatestDialog() as BehaviorChooseCarOrDriverDialog
        assertEquals(listOf("Vehicles (3)", "Drivers (8)"), dialog.window!!.decorView.texts())
        dialog.findViewById<View>(R.id.tvCar).performClick()
        // The car choice starts BehaviorFilterActivity for a result; the captured request is used
        // both to build that activity and to route its result back.
        val request = shadowOf(activity).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(BehaviorFilterActivity::class.java, request.intent).setup().get()
        val cars = filter.findViewById<ListView>(R.id.list)
        assertEquals("CD-5678 (Service Truck)", cars.adapter.getItem(1))
        cars.performItemClick(null, 1, 1)

        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // receiveResult delivers the filter's result to the activity that asked for it, as the
        // system does once the filter finishes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        // Switching to the vehicle redraws the map, and the single marker's tag changes.
        TestServer.waitUntil { map.markers.map { it.tag } == listOf("0-0") }
        assertEquals("CD-5678 (Service Truck)", view.findViewById<TextView>(R.id.tvFilterSubtitle).text)
        assertEquals("Vehicle", view.findViewById<TextView>(R.id.tvFilterTitle).text)
        // The choice is also stored in prefs as the type "car" and the vehicle's id.
        assertEquals(listOf("car", "102"), ApplicationProvider.getApplicationContext<App>().getPrefs().let { listOf(it.getType(), it.getId()) })
    }

    @Test
    fun filterScreenHandsOnTheChosenDriverOrNone() {
        TestServer.signIn("anna@example.com", "demo123")
        val app = ApplicationProvider.getApplicationContext<App>()
        // The filter screen reads drivers from Realm, so the updater runs first and the test waits
        // until all eight are stored.
        app.getAppComponent().getAppUpdater().checkForUpdate(app.getAppComponent().getRetrofit(), app.getPrefs())
        TestServer.waitUntil { Realm.getDefaultInstance().where(DriverRealm::class.java).findAll().size == 8 }
        val intent = Intent(app, BehaviorFilterActivity::class.java)
            .putExtra("draugiemgroup.maponbehavior_filter_activity.type", BehaviorFilterActivity.getTypeDriver())
        val filter = Robolectric.buildActivity(BehaviorFilterActivity::class.java, intent).setup().get()
        val drivers = filter.findViewById<ListView>(R.id.list)

        drivers.performItemClick(null, 1, 1)
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // The chosen driver's id goes back as the "driver_id" string extra.
        assertEquals("12", shadowOf(filter).resultIntent.getStringExtra("driver_id"))

        val cancelled = Robolectric.buildActivity(BehaviorFilterActivity::class.java, intent).setup().get()
        cancelled.onBackPressed()
        // Leaving with back returns RESULT_CANCELED, so no driver is handed on.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }
}
