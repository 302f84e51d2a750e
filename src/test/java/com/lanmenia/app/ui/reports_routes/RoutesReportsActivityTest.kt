/*
 * Drives RoutesReportsActivity through Robolectric on a tall screen, against the TestServer rule.
 * The companion helpers sign in, start the car data updater and wait for its first value before
 * the report opens. They also read the adapter's item ids, find the view shown for an id, and tap
 * a view and then drain the main looper. The tests use them to check per-vehicle values and the
 * summary, the second account's units, the date and vehicle filter dialogs, search, vehicles that
 * arrive late and an Arabic-digit locale.
 */
package com.lanmenia.app.ui.reports_routes

import android.os.Looper
import android.support.v7.app.ActionBar
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.ui.search_toolbar.SearchToolbar
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class RoutesReportsActivityTest {

    @get:Rule
    val testServer = TestServer()

    companion object {
        /** Signs in, waits for the vehicles list as the menu would have it, and opens the report. */
        fun openReport(email: String, password: String): RoutesReportsActivity {
            TestServer.signIn(email, password)
            val updater = ApplicationProvider.getApplicationContext<App>().getAppComponent().getCarDataUpdater()
            updater.start()
            // The report is built only once the updater holds a value, so the vehicles are known
            // when it opens; the late-vehicles test reverses this order.
            TestServer.waitUntil { updater.value != null }
            return Robolectric.buildActivity(RoutesReportsActivity::class.java).setup().get()
        }

        // Ids come from the BaseItemAdapter's items, so a row that is removed is gone from this
        // list at once, even while its view lingers.
        fun rowIds(activity: RoutesReportsActivity): List<String> =
            (activity.findViewById<RecyclerView>(R.id.recycler).adapter as BaseItemAdapter).items.map { it.itemId }

        /** The row shown for that item (a row going away stays on screen while its animation waits). */
        fun row(activity: RoutesReportsActivity, itemId: String): View {
            val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
            // The position comes from the adapter's item list, while the holder is whatever the
            // RecyclerView currently shows at that position.
            return recycler.findViewHolderForAdapterPosition(rowIds(activity).indexOf(itemId))!!.itemView
        }

        /** A user's tap: the click, then what it set off on the main thread. */
        fun tap(view: View) {
            view.performClick()
            // Idling the main looper runs work that was posted, such as a dialog opening or a
            // filter being applied, before the next step reads the screen.
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

        // The three vehicle row ids expected for the first account, in adapter order.
        val vehicleRows = listOf("REPORT_ROUTE_ITEM_101", "REPORT_ROUTE_ITEM_102", "REPORT_ROUTE_ITEM_103")
    }

    @Test
    fun showsARowPerVehicleForTodayAndTheSummary() {
        val activity = openReport("anna@example.com", "demo123")

        // Full order: the summary, the spacer item "margin1", then one row per vehicle.
        TestServer.waitUntil { rowIds(activity) == listOf("SUMMARY", "margin1") + vehicleRows }
        val van = row(activity, "REPORT_ROUTE_ITEM_101")
        assertEquals("Delivery Van", van.text(R.id.tvCarLabel))
        assertEquals("Mark Courier", van.text(R.id.tvDrivers))
        assertEquals("72 km", van.text(R.id.tvDistanceValue))
        assertEquals("75.6 km", van.text(R.id.tvDistanceSecondaryValue))
        assertEquals("4 h", van.text(R.id.tvDrivingValue))
        assertEquals("10", van.text(R.id.tvFuelValue))
        assertEquals("l/100km", van.text(R.id.tvFuelUnit))
        val summary = row(activity, "SUMMARY")
        assertEquals("157 km", summary.text(R.id.tvSummaryDistance))
        assertEquals("6 h", summary.text(R.id.tvSummaryDriving))
        assertEquals("32.7 l", summary.text(R.id.tvSummaryFuel))
        // The summary's vehicle count, 3, matches the three vehicle rows.
        assertEquals("3", summary.text(R.id.tvSummaryVehicles))
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    @Test
    fun distancesAndFuelFollowTheUsersUnits() {
        val activity = openReport("dan@example.com", "drive456")

        TestServer.waitUntil { rowIds(activity).contains("REPORT_ROUTE_ITEM_201") }
        val pickup = row(activity, "REPORT_ROUTE_ITEM_201")
        // For the second account distance shows in miles and fuel in gal/100mi; a missing fuel
        // value shows "-" while the unit label stays.
        assertEquals("10 mi", pickup.text(R.id.tvDistanceValue))
        assertEquals("-", pickup.text(R.id.tvFuelValue))
        assertEquals("gal/100mi", pickup.text(R.id.tvFuelUnit))
    }

    @Test
    fun filterPicksThePeriodAndTheVehicles() {
        val activity = openReport("anna@example.com", "demo123")
        TestServer.waitUntil { rowIds(activity).containsAll(vehicleRows) }

        // tvFilter is tapped once to open the filter choices and once more after choosing, after
        // which the new values appear.
        tap(activity.findViewById(R.id.tvFilter))
        tap(activity.findViewById(R.id.llDateFilter))
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        val dates = ShadowDialog.getLatestDialog()
        // Both the start and the end pickers get yesterday, giving a one-day period.
        for (picker in listOf(R.id.dpStart, R.id.dpEnd)) {
            dates.findViewById<DatePicker>(picker).updateDate(yesterday[Calendar.YEAR], yesterday[Calendar.MONTH], yesterday[Calendar.DAY_OF_MONTH])
        }
        tap(dates.findViewById(R.id.bDone))
        tap(activity.findViewById(R.id.tvFilter))

        TestServer.waitUntil { row(activity, "REPORT_ROUTE_ITEM_101").text(R.id.tvDistanceValue) == "35 km" }
        assertEquals("Līga Bērziņa", row(activity, "REPORT_ROUTE_ITEM_103").text(R.id.tvDrivers))

        tap(activity.findViewById(R.id.tvFilter))
        tap(activity.findViewById(R.id.llVehiclesFilter))
        val vehicles = ShadowDialog.getLatestDialog()
        val options = vehicles.findViewById<LinearLayout>(R.id.llOptions)
        // Unticks CD-5678, leaving two vehicles; the count label and the summary then both read 2.
        tap((0 until options.childCount).map { options.getChildAt(it) as CheckBox }.first { it.text == "CD-5678" })
        tap(vehicles.findViewById(R.id.bDone))
        tap(activity.findViewById(R.id.tvFilter))

        TestServer.waitUntil { rowIds(activity) == listOf("SUMMARY", "margin1", "REPORT_ROUTE_ITEM_101", "REPORT_ROUTE_ITEM_103") }
        assertEquals("2 vehicles", activity.findViewById<TextView>(R.id.tvVehicleCount).text.toString())
        assertEquals("2", row(activity, "SUMMARY").text(R.id.tvSummaryVehicles))
    }

    @Test
    fun searchKeepsTheVehiclesWhoseNameLabelOrDriverMatches() {
        val activity = openReport("anna@example.com", "demo123")
        TestServer.waitUntil { rowIds(activity).containsAll(vehicleRows) }

        val toolbar = activity.supportFragmentManager.findFragmentById(R.id.search_toolbar) as SearchToolbar
        // Opens the search field as a menu click would, by passing a RoboMenuItem with
        // action_search to the toolbar fragment.
        toolbar.onOptionsItemSelected(RoboMenuItem(R.id.action_search))
        // For this query only row 102 is expected to remain.
        activity.findViewById<EditText>(R.id.searchInput).setText("TRUCK")

        TestServer.waitUntil { rowIds(activity) == listOf("SUMMARY", "margin1", "REPORT_ROUTE_ITEM_102") }
    }

    @Test
    fun aReportOpenedBeforeTheVehiclesArriveShowsThemOnceTheyDo() {
        TestServer.signIn("anna@example.com", "demo123")
        val activity = Robolectric.buildActivity(RoutesReportsActivity::class.java).setup().get()
        // The report stays open for a second before the updater starts, so its rows must come from
        // vehicle data that arrives after it opened.
        Thread.sleep(1000)
        ApplicationProvider.getApplicationContext<App>().getAppComponent().getCarDataUpdater().start()
        TestServer.waitUntil { rowIds(activity).containsAll(vehicleRows) }
    }

    @Test
    fun aDeviceWritingArabicDigitsGetsItsReport() {
        val locale = Locale.getDefault()
        // ar-EG writes Arabic-Indic digits by default; the report must still load all vehicle
        // rows, and the finally block restores the locale even when the wait fails.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            val activity = openReport("anna@example.com", "demo123")
            TestServer.waitUntil { rowIds(activity).containsAll(vehicleRows) }
        } finally {
            Locale.setDefault(locale)
        }
    }
}
