/*
 * Covers the More tab and MenuHolderActivity, which hosts the one section chosen by the int extra
 * "id". The first test selects the tab tagged 9 and waits for section 5's badge count. It then
 * reads the More list and follows a tap into the holder. The other two tests build the holder
 * directly, with id 8 or 6, and check its up arrow and that it finishes when access changes.
 */
package com.lanmenia.app.ui.menu_more

import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v7.app.ActionBar
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu_settings.SettingsFragment
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreFragmentTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * Under Robolectric the RecyclerView has no size until it is measured and laid out; a 1000 by
     * 5000 box gives the handful of rows checked here child views.
     */
    private fun RecyclerView.laidOut(): RecyclerView = apply {
        measure(0, 0)
        layout(0, 0, 1000, 5000)
    }

    /**
     * The child index matches the adapter position only because nothing scrolls after laidOut.
     */
    private fun RecyclerView.row(i: Int) = getChildAt(i)

    @Test
    fun moreListsTheOtherSectionsAndOpensThemInTheHolder() {
        TestServer.signIn("anna@example.com", "demo123")
        val activity = Robolectric.buildActivity(MenuFragmentActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(ViewIds.menuTabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == 9 }.select()
        // Polls until the count kept for section 5 reaches 5, the number the first row's badge
        // must then show.
        TestServer.waitUntil { activity.menuItemsHelper.getCount(5) == 5 }

        val more = activity.supportFragmentManager.findFragmentById(R.id.flContainer)!!.view!!
        assertEquals("Anna Demo", more.findViewById<TextView>(R.id.tvMenuUser).text)
        assertEquals("anna@example.com", more.findViewById<TextView>(R.id.tvMenuEmail).text)
        val recycler = more.findViewById<RecyclerView>(R.id.recycler).laidOut()
        val titles = (0 until recycler.childCount).map { recycler.row(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
        assertEquals(listOf(R.string.menu_reports, R.string.menu_fuel, R.string.menu_bookings, R.string.menu_settings).map { activity.getString(it) }, titles)
        assertEquals("5", recycler.row(0).findViewById<TextView>(R.id.tvCount).text)

        // Opening the section resets its count to 0 and starts the holder with id 5.
        recycler.row(0).performClick()

        assertEquals(0, activity.menuItemsHelper.getCount(5))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MenuHolderActivity::class.java.name, next.component!!.className)
        assertEquals(5, next.getIntExtra("id", -1))
    }

    @Test
    fun theHolderShowsTheSectionWithABackArrow() {
        TestServer.signIn("anna@example.com", "demo123")
        val holder = Robolectric.buildActivity(MenuHolderActivity::class.java, Intent().putExtra("id", 8)).setup().get()

        assertTrue(holder.supportFragmentManager.findFragmentById(R.id.container) is SettingsFragment)
        // The up arrow is a display option bit, so it is tested with a mask against the current
        // options.
        assertTrue(holder.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        shadowOf(holder).clickMenuItem(android.R.id.home)
        assertTrue(holder.isFinishing)
    }

    @Test
    fun theHolderClosesWhenTheSectionsAccessIsRevoked() {
        TestServer.signIn("anna@example.com", "demo123")
        val holder = Robolectric.buildActivity(MenuHolderActivity::class.java, Intent().putExtra("id", 6)).setup().get()

        // Access with only online set is applied through the prefs; the holder showing section 6
        // finishes in reaction, with no lifecycle step driven by the test.
        ApplicationProvider.getApplicationContext<App>().getPrefs().updateAccess(Access(online = true))
        assertTrue(holder.isFinishing)
    }
}
