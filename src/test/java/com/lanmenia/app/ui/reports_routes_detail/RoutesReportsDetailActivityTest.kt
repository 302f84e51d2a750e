/*
 * Checks the route report's detail screen under Robolectric with the TestServer rule. A row tapped
 * in the report list starts an intent, and that intent builds the detail activity. The enter
 * transition is ended by hand so the screen goes on to load. The test then checks that the first
 * page of stops ends in a loading item, scrolls onto it to get the next page, and taps the last
 * stop to check the intent sent to the event map.
 */
package com.lanmenia.app.ui.reports_routes_detail

import android.support.v7.widget.RecyclerView
import android.transition.Transition
import android.view.View
import com.lanmenia.app.TestServer
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.ui.car_detail.fragments.alerts.adapter.items.LoadingItem
import com.lanmenia.app.ui.event_map.EventMapActivity
import com.lanmenia.app.ui.reports_routes.RoutesReportsActivityTest.Companion.openReport
import com.lanmenia.app.ui.reports_routes.RoutesReportsActivityTest.Companion.row
import com.lanmenia.app.ui.reports_routes.RoutesReportsActivityTest.Companion.rowIds
import com.lanmenia.app.ui.reports_routes.RoutesReportsActivityTest.Companion.tap
import com.lanmenia.app.ui.reports_routes.RoutesReportsActivityTest.Companion.text
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class RoutesReportsDetailActivityTest {

    /**
     * JUnit reads rules from public fields or methods, so the annotation targets the Kotlin
     * property's getter.
     */
    @get:Rule
    val testServer = TestServer()

    @Test
    fun rowOpensTheVehiclesStopsPageByPageAndAStopOnTheMap() {
        val report = openReport("anna@example.com", "demo123")
        TestServer.waitUntil { rowIds(report).contains("REPORT_ROUTE_ITEM_101") }
        tap(row(report, "REPORT_ROUTE_ITEM_101").findViewById(R.id.llClickable))

        // nextStartedActivity takes the intent the row tap started, so the detail is built exactly
        // as the list launched it.
        val detail = Robolectric.buildActivity(RoutesReportsDetailActivity::class.java, shadowOf(report).nextStartedActivity).setup().get()
        // The shared row has flown in: the window's enter transition ends, as it does on a device.
        val enter = detail.window.sharedElementEnterTransition
        // Transitions don't run here, so each listener registered on the enter transition is read
        // from its private mListeners field and told the transition ended. toList copies the list
        // first, so a listener that removes itself during the call doesn't disturb the loop.
        ReflectionHelpers.getField<List<Transition.TransitionListener>>(enter, "mListeners").toList().forEach { it.onTransitionEnd(enter) }
        val recycler = detail.findViewById<RecyclerView>(R.id.recycler)
        // A lambda, so each call reads the adapter's current items rather than a snapshot.
        val stops = { (recycler.adapter as BaseItemAdapter).items.map { it.itemId } }

        // Eleven items are the first page's ten stops plus the trailing loading item checked next.
        TestServer.waitUntil { stops().size == 11 }
        assertEquals(LoadingItem.getId(), stops().last())
        assertEquals("AB-1234", detail.findViewById<View>(R.id.llMain).text(R.id.tvCarName))
        assertEquals("72 km", detail.findViewById<View>(R.id.llMain).text(R.id.tvDistanceValue))
        // Brings the loading item at position 10 on screen. The next wait expects the second page
        // to replace it, leaving 12 stops and no loading item.
        recycler.scrollToPosition(10)
        TestServer.waitUntil { stops().size == 12 && !stops().contains(LoadingItem.getId()) }

        recycler.scrollToPosition(11)
        // The view holder for position 11 exists only once the scroll is laid out, so the tap
        // waits for it.
        TestServer.waitUntil { recycler.findViewHolderForAdapterPosition(11) != null }
        tap(recycler.findViewHolderForAdapterPosition(11)!!.itemView)
        val map = shadowOf(detail).nextStartedActivity
        assertEquals(EventMapActivity::class.java.name, map.component?.className)
        assertEquals(56.9312, map.getDoubleExtra("lat", 0.0), 0.0)
        assertEquals("Ulmaņa gatve 2, Rīga", map.getStringExtra("title"))
    }
}
