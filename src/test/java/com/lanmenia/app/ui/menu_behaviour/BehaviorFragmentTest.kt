/*
 * Drives the behaviour tab's summary page the way a user does and checks what it shows against the
 * stub server's data. Every test opens the tab with openBehaviourTab, takes the BehaviorFragment
 * child of MenuBehaviorFragment, and waits until the recycler shows all three vehicles before it
 * acts, because the ranking loads asynchronously. Each action is followed either by
 * TestServer.waitUntil or by a read of the next started intent from the activity's shadow. The
 * DaylightSavingZone rule moves the default time zone to one with a clock change for every test,
 * so day() and the date pickers work in that zone.
 */
package com.lanmenia.app.ui.menu_behaviour

import android.arch.lifecycle.ViewModelProviders
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView
import com.lanmenia.app.TestServer
import com.lanmenia.app.dialogs.BehaviorChooseCarOrDriverDialog
import com.lanmenia.app.dialogs.DatePeriodDialog
import com.lanmenia.app.ui.behavior_detail.BehaviorDetailActivity
import com.lanmenia.app.ui.behavior_event.BehaviorEventActivity
import com.lanmenia.app.ui.behavior_search.BehaviorSearchActivity
import com.lanmenia.app.ui.behavior_table.BehaviorTableActivity
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.BehaviorFragment
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.viewmodel.BehaviourViewModel
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The h2000dp qualifier gives a very tall screen, so the recycler lays out rows far down the list;
 * the text checks can only see rows that have views.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class BehaviorFragmentTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * The zone is set before each test body runs and restored afterwards, so day() and
     * Calendar.getInstance() inside the tests follow it.
     */
    @get:Rule
    val zone = DaylightSavingZone()

    /**
     * The server's vehicle ranking in best-first order; the tests filter the recycler's texts down
     * to these names to check the order.
     */
    private val cars = listOf("CD-5678 (Service Truck)", "AB-1234 (Delivery Van)", "EF-9012 (Manager Car)")

    /**
     * The view of the first child fragment that is a BehaviorFragment; the !! expects its view to
     * exist already, which holds after openBehaviourTab.
     */
    private fun summary(menu: MenuBehaviorFragment): View = menu.childFragmentManager.fragments.first { it is BehaviorFragment }.view!!

    /**
     * ViewModelProviders.of scoped to the fragment returns the instance that fragment already
     * uses, so the test can fire its click listener directly.
     */
    private fun viewModel(menu: MenuBehaviorFragment): BehaviourViewModel =
        ViewModelProviders.of(menu.childFragmentManager.fragments.first { it is BehaviorFragment }).get(BehaviourViewModel::class.java)

    /**
     * The day offset days from today in the same dd.MM.yyyy form as the period label; for example,
     * day(-7) and day(-1) bound the default seven-day period, which ends yesterday.
     */
    private fun day(offset: Int): String =
        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time)

    @Test
    fun vehiclesOfTheLastSevenDaysRankedBestFirst() {
        val (activity, menu) = openBehaviourTab()
        val view = summary(menu)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        // Waits on names rather than on a row count, because the rows arrive after the server
        // answers.
        TestServer.waitUntil { recycler.texts().containsAll(cars) }

        assertEquals("${day(-7)} - ${day(-1)}", view.findViewById<TextView>(R.id.tvDateText).text)
        val texts = recycler.texts()
        assertEquals(cars, texts.filter { it in cars })
        assertTrue(texts.containsAll(listOf("Company\nB 84.8", "Best\nCD-5678 (Service Truck)\nA 91.1", "Worst\nEF-9012 (Manager Car)\nC 77.8")))
        assertTrue(texts.contains("#2 · B 80.6 · 360 km"))
        assertNull(recycler.withText("Show more"))
        // The right arrow is disabled while the newest period is shown, since no later period
        // exists.
        assertFalse(view.findViewById<ImageView>(R.id.ivArrowRight).isEnabled)

        // Sends the sort-rotate action to the view model's listener, skipping the view that would
        // normally fire it; the same three names then come back in reverse order.
        viewModel(menu).clickListener.onItemClick("draugiemgroup.maponbehavior.action.change_sort_rotate")
        TestServer.waitUntil { recycler.texts().filter { it in cars } == cars.reversed() }
        (recycler.withText(cars[2])!!.parent as View).performClick()
        // After the reverse sort, cars[2] is the clicked row; its vehicle id from the server data
        // goes out as the "id" extra.
        assertEquals(103, shadowOf(activity).nextStartedActivity.getIntExtra("id", -1))
    }

    @Test
    fun previousNextAndChosenPeriods() {
        val view = summary(openBehaviourTab().second)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        val dates = view.findViewById<TextView>(R.id.tvDateText)
        TestServer.waitUntil { recycler.texts().containsAll(cars) }

        view.findViewById<View>(R.id.ivArrowLeft).performClick()
        // One step back shows the week before, during which only cars[1] has ranking data.
        TestServer.waitUntil { dates.text == "${day(-14)} - ${day(-8)}" && recycler.texts().filter { it in cars } == listOf(cars[1]) }
        // Once an older period is shown, a later one exists, so the right arrow turns enabled.
        assertTrue(view.findViewById<ImageView>(R.id.ivArrowRight).isEnabled)

        // The earlier period's answer comes last, and is not shown
        val held = testServer.holdAnswers(requestDay(-21)) { view.findViewById<View>(R.id.ivArrowLeft).performClick() }
        view.findViewById<View>(R.id.ivArrowRight).performClick()
        view.findViewById<View>(R.id.ivArrowRight).performClick()
        TestServer.waitUntil { dates.text == "${day(-7)} - ${day(-1)}" && recycler.texts().filter { it in cars } == cars }
        held.release()
        // Checked after release: the late answer for the older period must not overwrite the
        // newest week's rows.
        assertEquals(cars, recycler.texts().filter { it in cars })

        view.findViewById<View>(R.id.ivCalendar).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePeriodDialog
        val twoDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -2) }
        // Only the start is changed; the end stays yesterday, so the period is two days long.
        dialog.findViewById<DatePicker>(R.id.dpStart)
            .updateDate(twoDaysAgo[Calendar.YEAR], twoDaysAgo[Calendar.MONTH], twoDaysAgo[Calendar.DAY_OF_MONTH])
        dialog.findViewById<Button>(R.id.bDone).performClick()
        // The shorter period gives the worst vehicle a different grade and score, so the wait
        // confirms the data was fetched for the new period.
        TestServer.waitUntil { dates.text == "${day(-2)} - ${day(-1)}" && recycler.texts().contains("Worst\nEF-9012 (Manager Car)\nD 62.5") }

        // The week before the clocks go forward moves on to the next whole week
        view.findViewById<View>(R.id.ivCalendar).performClick()
        (ShadowDialog.getLatestDialog() as DatePeriodDialog).apply {
            findViewById<DatePicker>(R.id.dpStart).updateDate(2023, Calendar.MARCH, 13)
            findViewById<DatePicker>(R.id.dpEnd).updateDate(2023, Calendar.MARCH, 19)
            findViewById<Button>(R.id.bDone).performClick()
        }
        // Moving on from a week that has the clock change after it must still give the next seven
        // whole days; the label check catches a range shifted by the hour that was lost.
        view.findViewById<View>(R.id.ivArrowRight).performClick()
        TestServer.waitUntil { dates.text == "20.03.2023 - 26.03.2023" }
    }

    @Test
    fun driversRankingOpensDetailEventTableAndSearch() {
        val (activity, menu) = openBehaviourTab()
        val recycler = summary(menu).findViewById<RecyclerView>(R.id.recycler)
        TestServer.waitUntil { recycler.texts().containsAll(cars) }

        (recycler.withText("Vehicles")!!.parent as View).performClick()
        val dialog = ShadowDialog.getLatestDialog() as BehaviorChooseCarOrDriverDialog
        // The dialog's labels carry counts: three vehicles and eight drivers.
        assertEquals(listOf("Vehicles (3)", "Drivers (8)"), dialog.window!!.decorView.texts())
        dialog.findViewById<View>(R.id.tvDriver).performClick()
        TestServer.waitUntil { recycler.texts().contains("Maria Ozola") }
        val texts = recycler.texts()
        // The first name after the "Driver ranking" header is the best driver.
        assertEquals("Maria Ozola", texts[texts.indexOf("Driver ranking") + 1])
        assertTrue(texts.contains("Peteris Kalns"))
        // Drivers further down the ranking are left out of the summary, which is why a "Show more"
        // row appears here and was absent for the three vehicles.
        assertFalse(texts.contains("Janis Ozols"))

        val started = shadowOf(activity)
        recycler.withText("Show more")!!.performClick()
        val table = started.nextStartedActivity
        assertEquals(BehaviorTableActivity::class.java.name, table.component!!.className)
        // The table gets the whole response as a serializable extra, with all eight drivers in it.
        assertEquals(8, (table.getSerializableExtra("data") as BehaviourResponse).driversData!!.size)

        (recycler.withText("Maria Ozola")!!.parent as View).performClick()
        val detail = started.nextStartedActivity
        assertEquals(BehaviorDetailActivity::class.java.name, detail.component!!.className)
        // The detail screen receives the driver's id and a type of 0 as int extras.
        assertEquals(listOf(12, 0), listOf(detail.getIntExtra("id", -1), detail.getIntExtra("type", -1)))

        recycler.withText("Harsh acceleration: 1")!!.performClick()
        val event = started.nextStartedActivity
        assertEquals(BehaviorEventActivity::class.java.name, event.component!!.className)
        // The event screen receives its id, event and type as strings, unlike the detail screen's
        // ints.
        assertEquals(listOf("12", "harsh_acceleration", "driver"), listOf("id", "event_id", "type").map { event.getStringExtra(it) })

        // clickMenuItem goes through the activity's options-item handling, as tapping search in
        // the toolbar does.
        started.clickMenuItem(R.id.action_search)
        assertEquals(BehaviorSearchActivity::class.java.name, started.nextStartedActivity.component!!.className)
    }
}
