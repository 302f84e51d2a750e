/*
 * Runs the behaviour tab under Robolectric against the TestServer rule and checks its two pages.
 * It checks the tab titles in order and that the summary and map child fragments are both
 * attached. It also checks that the toolbar's search item shows on the first page but hides once
 * the pager moves to the second.
 */
package com.lanmenia.app.ui.menu_behaviour

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import com.lanmenia.app.TestServer
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.BehaviorFragment
import com.lanmenia.app.ui.menu_behaviour.fragments.map.BehaviorMapFragment
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuBehaviorFragmentTest {

    @get:Rule
    val testServer = TestServer()

    @Test
    fun behaviourTabShowsSummaryAndMapWithSearchOnTheSummary() {
        val (_, menu) = openBehaviourTab()
        val view = menu.view!!
        val tabs = view.findViewById<TabLayout>(R.id.sliding_tabs)
        val pager = view.findViewById<ViewPager>(R.id.viewpager)

        assertEquals(listOf("Summary", "Map"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(menu.childFragmentManager.fragments.any { it is BehaviorFragment })
        assertTrue(menu.childFragmentManager.fragments.any { it is BehaviorMapFragment })
        val search = view.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        assertTrue(search.isVisible)
        // Page 1 is the map; the search item's hiding is polled with waitUntil rather than
        // asserted right after the switch.
        pager.currentItem = 1
        TestServer.waitUntil { !search.isVisible }
    }
}
