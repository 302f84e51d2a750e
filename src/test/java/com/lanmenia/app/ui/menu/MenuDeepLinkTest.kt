/*
 * Checks how the menu activity reacts to a launching intent's extras. It either opens a section as
 * its own tab or shows the More tab, which then starts MenuHolderActivity with a section id. Tests
 * sign in as two different users, and the same extras lead to different screens for each. open
 * builds the activity from the given extras. The checks read the fragment in flContainer and drain
 * the activities the shadow recorded as started.
 */
package com.lanmenia.app.ui.menu

import android.content.Intent
import android.support.design.widget.TabLayout
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import com.lanmenia.app.ui.menu_more.MoreFragment
import com.lanmenia.app.ui.menu_settings.SettingsFragment
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MenuFragmentActivity.handleIntent: the extras "action", "initialSection" and "updateDb". */
@RunWith(RobolectricTestRunner::class)
class MenuDeepLinkTest {

    @get:Rule
    val testServer = TestServer()

    private fun open(vararg extras: Pair<String, Any>): MenuFragmentActivity {
        val intent = Intent()
        // Only Int, Boolean and String values are supported; any other type fails the String cast.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(MenuFragmentActivity::class.java, intent).setup().get()
    }

    /**
     * The fragment currently in the container, or null if there is none.
     */
    private fun MenuFragmentActivity.shown() = supportFragmentManager.findFragmentById(R.id.flContainer)

    @Test
    fun settingsOffTheBarOpenInsideMoreWithTheUpdateFlag() {
        TestServer.signIn("anna@example.com", "demo123")
        // Tab key 5 with initialSection settings: More is shown, and the MenuHolderActivity it
        // starts gets id 8 and should_update_db taken from updateDb.
        val activity = open(MenuFragmentActivity.extraKey to 5, "initialSection" to "settings", "updateDb" to true)

        assertTrue(activity.shown() is MoreFragment)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MenuHolderActivity::class.java.name, next.component!!.className)
        assertEquals(8, next.getIntExtra("id", -1))
        assertTrue(next.getBooleanExtra("should_update_db", false))
    }

    @Test
    fun settingsOnTheBarOpenAsTheirTab() {
        TestServer.signIn("dan@example.com", "drive456")
        val activity = open(MenuFragmentActivity.extraKey to 5, "initialSection" to "settings")

        assertTrue(activity.shown() is SettingsFragment)
    }

    @Test
    fun reportsOffTheBarOpenInsideMore() {
        TestServer.signIn("anna@example.com", "demo123")
        // alertTab without a section name also shows More, which starts the holder with id 5.
        val activity = open(MenuFragmentActivity.extraKey to MenuFragmentActivity.alertTab)

        assertTrue(activity.shown() is MoreFragment)
        assertEquals(5, shadowOf(activity).nextStartedActivity.getIntExtra("id", -1))
    }

    @Test
    fun reportsOpenedWhileOnMoreOpenOnlyOnce() {
        TestServer.signIn("anna@example.com", "demo123")
        // Built with no extras, so it opens its initial tab. The deep link arrives later while the
        // activity is running.
        val controller = Robolectric.buildActivity(MenuFragmentActivity::class.java).setup()
        val activity = controller.get()
        val tabs = activity.findViewById<TabLayout>(ViewIds.menuTabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == 9 }.select()
        // newIntent delivers the alert-tab intent to the running activity, as a relaunch onto it
        // would.
        controller.newIntent(Intent().putExtra(MenuFragmentActivity.extraKey, MenuFragmentActivity.alertTab))
        // Drains started activities until one carries id 5, so every earlier started intent is
        // consumed too. generateSequence stops at the first null.
        TestServer.waitUntil { generateSequence { shadowOf(activity).nextStartedActivity }.any { it.getIntExtra("id", -1) == 5 } }

        // The view of More made again (as on a return to it) opens the section no more.
        val more = activity.shown()!!
        // Detaching and reattaching rebuilds More's view. The check after it expects the pending
        // section to be used up by the first open.
        activity.supportFragmentManager.beginTransaction().detach(more).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(more).commitNow()
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.hasExtra("id") })
    }

    @Test
    fun anotherSectionNameOpensTheInitialTab() {
        TestServer.signIn("dan@example.com", "drive456")
        // An unknown section name falls back to the initial tab, which for this user is not
        // settings.
        val activity = open(MenuFragmentActivity.extraKey to 5, "initialSection" to "profile")

        // The live map tab asks for the location permission; no screen is started.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component != null })
        assertFalse(activity.shown() is SettingsFragment)
    }
}
