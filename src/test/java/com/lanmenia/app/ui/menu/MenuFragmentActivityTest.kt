/*
 * Covers the running menu screen: the tab ids shown, the count badges, the push token reaching the
 * server, and access changes arriving through the car data poll. tab finds a tab's custom view by
 * its tag id. badge reads that tab's count text only while the count view is visible and returns
 * null otherwise, so waitUntil can poll until badges appear.
 */
package com.lanmenia.app.ui.menu

import android.content.Intent
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuFragmentActivityTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()

    private fun TabLayout.tab(id: Int): View =
        (0 until tabCount).map { getTabAt(it)!! }.first { it.tag == id }.customView!!

    private fun TabLayout.badge(id: Int): String? =
        tab(id).findViewById<TextView>(ViewIds.tvCount).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun menuShowsTabsBadgesAndSendsPushToken() {
        TestServer.signIn("anna@example.com", "demo123")
        // The token is stored before setup, and the started menu is expected to send it for the
        // signed-in user.
        app.getPrefs().updatePushToken("device-token-1")

        val activity = Robolectric.buildActivity(MenuFragmentActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(ViewIds.menuTabs)

        // Tab tags are section ids in bar order, with 9 last.
        assertEquals(listOf(0, 1, 2, 3, 9), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.tag })
        assertEquals(app.getString(R.string.menu_messages), tabs.tab(3).findViewById<TextView>(ViewIds.tvTabTitle).text)
        TestServer.waitUntil { tabs.badge(3) == "2" && tabs.badge(1) == "3" && tabs.badge(9) == "5" }
        TestServer.waitUntil { testServer.server.androidToken("anna@example.com") == "device-token-1" }
        // The activity's carDataUpdater value is expected to hold three entries in dataList once
        // loading is done.
        assertEquals(3, activity.carDataUpdater.value!!.dataList.size)
    }

    @Test
    fun changedPushTokenIsSentWhileResumed() {
        TestServer.signIn("dan@example.com", "drive456")
        Robolectric.buildActivity(MenuFragmentActivity::class.java).setup()

        // Changed after setup while the activity is resumed, and the new token must still reach
        // the server.
        app.getPrefs().updatePushToken("device-token-2")

        TestServer.waitUntil { testServer.server.androidToken("dan@example.com") == "device-token-2" }
    }

    @Test
    fun accessTakenAwayOnTheServerReachesTheOpenMenuAtTheNextPoll() {
        TestServer.signIn("anna@example.com", "demo123")
        val tabs = Robolectric.buildActivity(MenuFragmentActivity::class.java).setup().get().findViewById<TabLayout>(ViewIds.menuTabs)
        // A holder opened on section 1 is kept, to check that it closes when that section's access
        // goes.
        val holder = Robolectric.buildActivity(MenuHolderActivity::class.java, Intent().putExtra("id", 1)).setup().get()
        TestServer.waitUntil { tabs.badge(1) == "3" }

        testServer.server.setAccess("anna@example.com", "maintenance", false)
        // Stopping and starting the updater restarts its poll, so the changed access is fetched
        // without waiting for the next interval.
        app.getAppComponent().getCarDataUpdater().run { stop(); start() }

        // Both the holder finishing and tab 1 leaving the bar must follow from the same poll.
        TestServer.waitUntil { holder.isFinishing && (0 until tabs.tabCount).none { tabs.getTabAt(it)!!.tag == 1 } }
    }
}
