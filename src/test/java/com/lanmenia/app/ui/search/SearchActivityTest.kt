/*
 * Robolectric test of the vehicle search opened from the live map. It presses the toolbar search
 * on a LiveMap and starts SearchActivity with the intent that press started. It then checks the
 * tab titles, which carry per-status counts, and the list rows as the query text and the selected
 * tab change. Pressing a result is expected to start the car detail screen with the vehicle's
 * Detail as a serializable extra.
 */
package com.lanmenia.app.ui.search

import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.lanmenia.app.TestServer
import com.lanmenia.app.TestServer.Companion.rows
import com.lanmenia.app.TestServer.Companion.titles
import com.lanmenia.app.ui.menu.menu_car_map.LiveMap
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The vehicle search that the live map's toolbar opens. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * Reads each tab's label, e.g. "Driving (1)", so names and counts are compared together in one
     * list.
     */
    private fun TabLayout.titles() = (0 until tabCount).map { getTabAt(it)!!.text.toString() }

    private fun RecyclerView.shown(): List<String> {
        // Runs the main-looper tasks due within the next second before reading row titles, so list
        // updates posted after a tab or query change show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return titles(this)
    }

    @Test
    fun tabsCountAndFilterTheQueriedVehiclesAndAResultOpensItsDetails() {
        val live = LiveMap(grouping = false)
        live.click(R.id.tvToolbarSearch)
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(live.activity).nextStartedActivity).setup().get()
        val tabs = search.findViewById<TabLayout>(R.id.sliding_tabs)
        val list = search.findViewById<RecyclerView>(R.id.recycler)

        TestServer.waitUntil { tabs.titles() == listOf("All (3)", "Driving (1)", "Standing (1)", "No data (1)") }
        assertEquals(listOf("AB-1234", "CD-5678", "EF-9012"), list.shown())

        search.findViewById<EditText>(R.id.searchInput).setText("van")
        // No idle comes before this check: the counts must follow the typed "van" at once. Only
        // AB-1234 matches, so All and Driving drop to 1 and the other tabs to 0.
        assertEquals(listOf("All (1)", "Driving (1)", "Standing (0)", "No data (0)"), tabs.titles())
        tabs.getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(search.getString(R.string.search_no_result), rows(list).single().findViewById<TextView>(R.id.tvText).text)
        tabs.getTabAt(1)!!.select()
        assertEquals(listOf("AB-1234"), list.shown())

        rows(list).single().performClick()
        val started = shadowOf(search).nextStartedActivity
        assertEquals("com.lanmenia.app.ui.car_detail.CarDetailActivity", started.component!!.className)
        assertEquals("101", (started.getSerializableExtra("detail") as Detail).id)
    }
}
