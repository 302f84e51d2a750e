/*
 * Tests the routes tab of car 101's detail screen against a GoogleMap obtained in setup. Routes
 * are loaded for today when the tab opens, for neighbouring days with the arrows, or for a period
 * chosen in the two-level date picker. The tests check them on the map as polylines and markers,
 * and in a day-grouped list whose rows are built and bound directly through the adapter. The last
 * test covers the full-screen toggle and the list height kept when the page's view is recreated.
 */
package com.lanmenia.app.ui.car_detail

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.TestServer
import com.lanmenia.app.adapter.RoutesAdapter
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.ui.car_detail.fragments.routes.CarDetailRoutesFragment
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_car_detail.*
import kotlinx.android.synthetic.main.fragment_car_detail_routes.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CarDetailRoutesTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private lateinit var activity: CarDetailActivity
    private lateinit var routes: CarDetailRoutesFragment
    /**
     * Set by the getMapAsync callback in setup; tests use it at once, so the callback has run by
     * then.
     */
    private lateinit var map: GoogleMap

    @Before
    fun openRoutesOfTheDeliveryVan() {
        TestServer.signIn("anna@example.com", "demo123")
        val detail = UseCase.execute(app.getAppComponent().getRetrofit().create(CarService::class.java).getCars(app.getPrefs().getToken()))
            .data.units.first { it.id == "101" }
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        CarDetailActivity.start(caller, detail)
        activity = Robolectric.buildActivity(CarDetailActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // Index 1 of the available fragments is the Routes tab.
        routes = activity.availableFragments[1].fragment as CarDetailRoutesFragment
        (routes.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
    }

    /** The day that many days from today (-1 is yesterday): the stand-in's routes are on -1 and 0. */
    private fun daysFromToday(offset: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }

    /**
     * Formats as day.month.year with two-digit day and month, the format the screen's date labels
     * use.
     */
    private fun date(offset: Int): String = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(daysFromToday(offset).time)

    /** Picks the period in the day/time picker as the user does: a start day, an end day (days from today), OK. */
    private fun pickDays(fromDay: Int, toDay: Int) {
        // Idling lets the period dialog show before its fields are tapped.
        routes.ivCalendar.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog()
        // Each date field opens its own date dialog; the chosen day is set there and confirmed
        // before the next field.
        for ((field, day) in listOf(R.id.tvFromDate to fromDay, R.id.tvToDate to toDay)) {
            picker.findViewById<View>(field).performClick()
            val date = daysFromToday(day)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH]) }
                .getButton(Dialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The chosen start day is checked in the period dialog before that dialog is confirmed.
        assertEquals(date(fromDay), picker.findViewById<TextView>(R.id.tvFromDate).text)
        (picker as android.support.v7.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
    }

    private fun row(position: Int): View {
        val adapter = routes.rvInfoList.adapter as RoutesAdapter
        // Creates and binds a holder at that position, so rows can be read without a layout pass.
        return adapter.createViewHolder(routes.rvInfoList, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
    }

    @Test
    fun pickedPeriodShowsItsRoutesOnTheMapAndByDayInTheList() {
        pickDays(-1, 0)

        // Yesterday has one route and today two, so the two days give three polylines.
        TestServer.waitUntil { map.polylines.size == 3 }
        assertEquals("${date(-1)} – ${date(0)}", routes.tvDateText.text)
        assertEquals(listOf(LatLng(56.9340, 24.1500), LatLng(56.9420, 24.2280)), map.markers.map { it.position })
        // One list row for each day of the period.
        assertEquals(2, routes.rvInfoList.adapter!!.itemCount)
        assertEquals("Drives: 1, 3.2 km", row(0).findViewById<TextView>(R.id.tvRouteSummary).text)
        // Expanding the second day adds three rows, taking the list from 2 to 5.
        row(1).performClick()
        assertEquals(5, routes.rvInfoList.adapter!!.itemCount)
        assertEquals("Krasta iela 68, Riga → Ulbrokas iela 13, Riga", row(2).findViewById<TextView>(R.id.tvRouteTitle).text)
    }

    @Test
    fun opensOnTodayAndPreviousAndNextLoadTheNeighbouringDays() {
        // Today alone gives two polylines, and the right arrow stays off because there is no later
        // day.
        TestServer.waitUntil { map.polylines.size == 2 }
        assertEquals(date(0), routes.tvDateText.text)
        assertFalse(routes.ivArrowRight.isEnabled)

        routes.ivArrowLeft.performClick()
        TestServer.waitUntil { map.polylines.size == 1 }
        assertEquals(date(-1), routes.tvDateText.text)
        assertTrue(routes.ivArrowRight.isEnabled)

        routes.ivArrowRight.performClick()
        TestServer.waitUntil { map.polylines.size == 2 }
        assertEquals(date(0), routes.tvDateText.text)
    }

    @Test
    fun aStopInTheListOpensItsInfoWindowWhichSharesThePlace() {
        // The first row is today's day row; expanding it makes row 2 a stop, and tapping that stop
        // leaves one marker.
        TestServer.waitUntil { map.markers.size == 1 }
        row(0).performClick()

        row(2).performClick()
        val stop = map.markers.single()
        assertEquals("Ulbrokas iela 13, Riga", map.infoWindowOf(stop).findViewById<TextView>(R.id.tvStopAddress).text)
        map.performInfoWindowClick(stop)

        // The share intent comes wrapped in a chooser, so the text is read from its EXTRA_INTENT.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The car's name followed by a geo URI for the stop's coordinates.
        assertEquals("Delivery Van: geo:56.942,24.228?q=56.942,24.228", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun tapOnTheMapTogglesFullScreen() {
        map.performMapClick(LatLng(56.95, 24.1))
        // A second on the looper lets the hide and show animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, activity.llTop.visibility)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, routes.bottomBehaviour.state)

        map.performMapClick(LatLng(56.95, 24.1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, activity.llTop.visibility)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, routes.bottomBehaviour.state)

        // The page's view made again (as the pager does) sizes its list as the first one did.
        val listHeight = routes.rvInfoList.layoutParams.height
        // Detaching and attaching again makes the fragment build a new view.
        activity.supportFragmentManager.beginTransaction().detach(routes).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(routes).commitNow()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The list is sized to the coordinator's height minus dp_96.
        assertEquals(routes.mainCoordinator.height - app.resources.getDimensionPixelSize(R.dimen.dp_96), listHeight)
        assertEquals(listHeight, routes.rvInfoList.layoutParams.height)
    }
}
