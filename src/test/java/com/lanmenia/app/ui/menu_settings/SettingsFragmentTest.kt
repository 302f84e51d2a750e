/*
 * Exercises the settings section hosted in MenuHolderActivity with id 8. It checks which rows show
 * for each account's access, the subtitles built from prefs, stored groups and car data, the
 * screens the rows open, logout and the active-group count. Rows are read by laying out the
 * settings RecyclerView and pairing each row's title with its subtitle, so a subtitle can be
 * looked up by its title string. Tests that need background data call TestServer.startUpdaters
 * before opening the screen and then poll until all eight rows show.
 */
package com.lanmenia.app.ui.menu_settings

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.lanmenia.app.MainActivity
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import com.lanmenia.app.ui.settings_groups.SettingsCarGroupsActivity
import com.lanmenia.app.ui.settings_territories.TerritoriesActivity
import draugiemgroup.mapon.R
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()

    private fun openSettings() = Robolectric.buildActivity(MenuHolderActivity::class.java, Intent().putExtra("id", 8)).setup().get()

    private fun MenuHolderActivity.settings() = supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment

    /**
     * Measuring and laying out into a 1000 by 5000 box gives the rows child views under
     * Robolectric, so child order is row order.
     */
    private fun MenuHolderActivity.rows(): List<Pair<String, String>> {
        val recycler = findViewById<RecyclerView>(ViewIds.settingsRecycler)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 5000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.tvTitle).text.toString() to it.findViewById<TextView>(R.id.tvSubtitle).text.toString()
        }
    }

    /**
     * Only the id, the group id list and the favourite flag vary; every other constructor argument
     * is fixed.
     */
    private fun car(id: String, groupIds: List<String>, favorite: Boolean = false) =
        Detail(id, 0, id, "standing", "0", null, false, groupIds, favorite)

    @Test
    fun rowsFollowAccessWithSubtitlesAndOpenTheirScreens() {
        TestServer.signIn("anna@example.com", "demo123")
        TestServer.startUpdaters()
        val activity = openSettings()
        // Polls until all eight rows are bound before any subtitle is read.
        TestServer.waitUntil { activity.rows().size == 8 }

        val rows = activity.rows().toMap()
        assertEquals("2 active groups", rows[app.getString(R.string.settings_veh_groups)])
        assertEquals("English", rows[app.getString(R.string.settings_language)])
        assertEquals("Icon grouping on, Territories off", rows[app.getString(R.string.settings_live_map)])

        val recycler = activity.findViewById<RecyclerView>(ViewIds.settingsRecycler)
        // Children 1 and 2 must open the vehicle groups screen and the territories screen, in that
        // order.
        recycler.getChildAt(1).performClick()
        assertEquals(SettingsCarGroupsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        recycler.getChildAt(2).performClick()
        assertEquals(TerritoriesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun backFromASettingsScreenTheSubtitlesShowItsChange() {
        TestServer.signIn("anna@example.com", "demo123")
        TestServer.startUpdaters()
        val holder = Robolectric.buildActivity(MenuHolderActivity::class.java, Intent().putExtra("id", 8)).setup()
        TestServer.waitUntil { holder.get().rows().size == 8 }

        // Pausing and stopping, changing the pref, then starting and resuming again stands for
        // leaving to a settings screen and coming back; the live map subtitle must be rebuilt on
        // return.
        holder.pause().stop()
        app.getPrefs().setGroupingEnabled(false)
        holder.start().resume()

        TestServer.waitUntil { holder.get().rows().toMap()[app.getString(R.string.settings_live_map)] == "Icon grouping off, Territories off" }
    }

    @Test
    fun withoutAccessOnlyTheUngatedRowsShow() {
        // This second account shows only the five rows below, in this order, with none of the
        // access-gated ones.
        TestServer.signIn("dan@example.com", "drive456")
        val activity = openSettings()

        assertEquals(
            listOf(R.string.settings_live_map, R.string.settings_notification, R.string.settings_language, R.string.settings_report, R.string.settings_logout)
                .map { app.getString(it) },
            activity.rows().map { it.first })
    }

    @Test
    fun logoutClearsTheSessionAndReturnsToLogin() {
        TestServer.signIn("anna@example.com", "demo123")
        TestServer.startUpdaters()
        val token = app.getPrefs().getToken()
        val instanceId = FirebaseInstanceId.getInstance().getId()
        val activity = openSettings()

        activity.settings().showLogoutAlert()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        TestServer.waitUntil { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // CLEAR_TASK together with NEW_TASK leaves MainActivity as the only activity, so back
        // cannot return to screens of the signed-out session.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        assertNull(app.getPrefs().getToken())
        assertEquals(0, Realm.getDefaultInstance().where(CarGroup::class.java).findAll().size)
        // The Firebase instance id changes after logout only some time later, so it is polled
        // instead of compared at once.
        TestServer.waitUntil { FirebaseInstanceId.getInstance().getId() != instanceId }
        // The old token must now be refused: fetching the user with it has to throw.
        assertTrue(runCatching { UseCase.execute(TestServer.userService().getUser(token)) }.isFailure)
    }

    /** Active groups count only when they hold vehicles: the ungrouped and favourites groups too. */
    @Test
    fun activeGroupsCountTheGroupsWithVehicles() {
        TestServer.signIn("anna@example.com", "demo123")
        val realm = Realm.getDefaultInstance()
        // Replaces every stored group with four: ids 1 and 9 plus the ungrouped and favourites
        // groups.
        realm.beginTransaction()
        realm.delete(CarGroup::class.java)
        listOf("1", "9", CarGroup.UNGROUPED_ID, CarGroup.FAVS_ID).forEach { realm.copyToRealmOrUpdate(CarGroup().apply { id = it }) }
        realm.commitTransaction()
        val activity = openSettings()

        // Car 1 sits in group 1 and car 2 is in no group but is a favourite, while group 9 stays
        // empty: groups 1, ungrouped and favourites give 3.
        activity.settings().setCarData(CarDataWrapper(listOf(car("1", listOf("1")), car("2", emptyList(), favorite = true)), null))
        // Re-applies the current access value unchanged, so the rows are rebuilt from the car data
        // just set.
        app.getPrefs().updateAccess(app.getPrefs().getAccessLiveData().value!!)

        TestServer.waitUntil { activity.rows().toMap()[app.getString(R.string.settings_veh_groups)] == "3 active groups" }
    }
}
