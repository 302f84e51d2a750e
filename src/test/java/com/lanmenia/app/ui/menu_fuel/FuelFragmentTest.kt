/*
 * Drives the fuel section inside MenuHolderActivity, opened with id 6, against the TestServer
 * rule, with the device zone moved to New York so day headings must still follow Riga. openFuel
 * starts the updaters, builds the activity and polls until the list has more than one row and the
 * FuelViewModel's criteria hold three cars. Rows are read by binding every adapter position into a
 * fresh view holder and flattening its texts. The tests cover the day-grouped list, the round trip
 * through the filter screen's result, and the tap that opens a change on the map.
 */
package com.lanmenia.app.ui.menu_fuel

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.event_map.EventMapActivity
import com.lanmenia.app.ui.menu_fuel.filter.FuelFilterActivity
import com.lanmenia.app.ui.menu_fuel.viewmodel.FuelViewModel
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import draugiemgroup.mapon.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FuelFragmentTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val deviceZone = TimeZone.getDefault()
    /**
     * Headings are formatted in Riga time whatever the device default is; with the default set to
     * New York in signIn, formatting in the device zone would give a different date for part of
     * each day.
     */
    private val day = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("Europe/Riga") }
    private val today get() = day.format(Date())
    /**
     * Exactly 24 hours back: 24 * 3600 is an Int, and multiplying by 1000L carries the 86,400,000
     * into Long arithmetic.
     */
    private val yesterday get() = day.format(Date(System.currentTimeMillis() - 24 * 3600 * 1000L))

    @Before
    fun signIn() {
        // the device in another zone than the user's (Riga): the days are still the user's
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        TestServer.signIn("anna@example.com", "demo123")
    }

    /**
     * Restores the zone captured when this test instance was built, so later tests see the device
     * default again.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    /** Tab 6 as More opens it, the vehicles polled as the menu polls them; waits for the changes and the vehicles. */
    private fun openFuel(): MenuHolderActivity {
        app.initUpdaters()
        val activity = Robolectric.buildActivity(MenuHolderActivity::class.java,
            Intent(app, MenuHolderActivity::class.java).putExtra("id", 6)).setup().get()
        // Looked up through the container fragment's ViewModelProviders scope; the wait then needs
        // both more than one row and three cars in the criteria before any test goes on.
        val viewModel = ViewModelProviders.of(activity.supportFragmentManager.findFragmentById(R.id.container)!!).get(FuelViewModel::class.java)
        TestServer.waitUntil { rows(activity).size > 1 && viewModel.getFilterCriteria().cars.size == 3 }
        return activity
    }

    /** The list's rows, each as the texts it shows. */
    private fun rows(activity: MenuHolderActivity): List<String> {
        val recycler = activity.findViewById<RecyclerView>(ViewIds.recycler)
        val adapter = recycler.adapter!!
        // Binding each position into a newly created holder reads every row, not only the ones the
        // RecyclerView has laid out; a row becomes its texts joined by spaces, e.g. "AB-1234
        // Refill 09:40 +52.3 l".
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(recycler, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView.texts()
        }
    }

    /**
     * Unlike the list-returning View.texts() in this package, this one ignores visibility and
     * returns one string; empty pieces are dropped so a blank child adds no double space.
     */
    private fun View.texts(): String = when (this) {
        is TextView -> text.toString()
        is ViewGroup -> (0 until childCount).map { getChildAt(it).texts() }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> ""
    }

    @Test
    fun showsTheChangesOfTheLastTwoDaysByDayNewestFirst() {
        val activity = openFuel()

        // Day headings come before their changes, and within a day the later time comes first:
        // 12:15 before 09:40, 17:05 before 14:50.
        assertEquals(listOf(today, "CD-5678 Refill 12:15 +120.5 l", "AB-1234 Refill 09:40 +52.3 l",
            yesterday, "AB-1234 Drain 17:05 -12.0 l", "CD-5678 Drain 14:50 -8.5 l", "EF-9012 Refill 10:30 +35.0 l"), rows(activity))
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.rlLoaderFull).visibility)
    }

    @Test
    fun theFilterChosenOnItsScreenFiltersTheList() {
        val activity = openFuel()
        shadowOf(activity).clickMenuItem(R.id.menu_filter)
        // The filter menu item starts FuelFilterActivity for a result; the recorded intent builds
        // that activity here and later identifies the request when the result is delivered.
        val request = shadowOf(activity).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(FuelFilterActivity::class.java, request.intent).setup().get()

        filter.findViewById<View>(R.id.rbRefill).performClick()
        val cars = filter.findViewById<LinearLayout>(R.id.llCars)
        (0 until cars.childCount).map { cars.getChildAt(it) as CheckBox }.single { it.text == "CD-5678" }.performClick()
        filter.findViewById<View>(R.id.bApply).performClick()
        // Robolectric does not pass results between activities by itself; receiveResult hands the
        // filter's result code and intent to the list activity.
        shadowOf(activity).receiveResult(request.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)

        TestServer.waitUntil { rows(activity).size == 4 }
        assertEquals(listOf(today, "AB-1234 Refill 09:40 +52.3 l", yesterday, "EF-9012 Refill 10:30 +35.0 l"), rows(activity))
    }

    @Test
    fun tappingAChangeOpensItOnTheMap() {
        val activity = openFuel()
        val recycler = activity.findViewById<RecyclerView>(ViewIds.recycler)

        // Position 1 is the first change under today's heading, the CD-5678 refill, whose title
        // and coordinates the map intent must carry.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        TestServer.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EventMapActivity::class.java.name, intent.component!!.className)
        assertEquals("CD-5678", intent.getStringExtra("title"))
        assertEquals(56.9561, intent.getDoubleExtra("lat", 0.0), 0.0)
        assertEquals(24.1213, intent.getDoubleExtra("lng", 0.0), 0.0)
    }
}
