/*
 * Robolectric tests of the screens reached from the settings: live map switches, vehicle groups,
 * territories, notification settings, problem reports and language. Each test first signs in
 * through anna() and drives an activity built by Robolectric. It then checks local state, meaning
 * prefs through App.getPrefs() or Realm, as well as the JSON the TestServer rule keeps for that
 * user, read through server(). Child screens are built from the intent their parent started. In
 * the territories test their results are handed back with receiveResult.
 */
package com.lanmenia.app.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.TestServer.Companion.rows
import com.lanmenia.app.TestServer.Companion.titles
import com.lanmenia.app.app.App
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.ui.add_teritory.AddTerritoryActivity
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.notifications.notification_settings.NotificationSettings
import com.lanmenia.app.ui.settings_groups.SettingsCarGroupsActivity
import com.lanmenia.app.ui.settings_language.SettingsLanguageActivity
import com.lanmenia.app.ui.settings_live_map.SettingsLiveMap
import com.lanmenia.app.ui.settings_notification.NotificationSettingsActivity
import com.lanmenia.app.ui.settings_problem.ReportProblemActivity
import com.lanmenia.app.ui.settings_territories.TerritoriesActivity
import draugiemgroup.mapon.R
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The screens the settings rows open. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()

    private fun anna() = TestServer.signIn("anna@example.com", "demo123")

    /**
     * The JSON the server keeps for the signed-in user; the tests read fields such as
     * map_settings, groups, territories, alert_groups and language from it.
     */
    private fun server() = testServer.server.user("anna@example.com")

    private fun Activity.list(id: Int = R.id.recycler) = findViewById<RecyclerView>(id)

    /**
     * Clicks the SwitchCompat inside a row, which is what these tests count as flipping that row's
     * setting.
     */
    private fun View.toggle() = findViewById<SwitchCompat>(R.id.swToggle).performClick()

    private fun View.subtitle() = findViewById<TextView>(R.id.tvSubtitle).text.toString()

    @Test
    fun liveMapSwitchesShowStoredValuesAndSendChanges() {
        anna()
        // Territories are turned on in prefs before the screen is built, so that switch is
        // expected to be checked from stored values; grouping is expected to be on without being
        // set here.
        app.getPrefs().setTerritoriesEnabled(true)
        val activity = Robolectric.buildActivity(SettingsLiveMap::class.java).setup().get()
        val grouping = activity.findViewById<SwitchCompat>(R.id.iconSwitch)
        assertTrue(grouping.isChecked && activity.findViewById<SwitchCompat>(R.id.territoriesSwitch).isChecked)

        grouping.performClick()

        assertFalse(app.getPrefs().isGroupingEnabled())
        // Turning grouping off is stored in prefs at once, but only later reaches the server's
        // map_settings.cluster, as the string "0"; hence the wait.
        TestServer.waitUntil { server().getAsJsonObject("map_settings").get("cluster").asString == "0" }
    }

    @Test
    fun vehicleGroupToggleIsSentAndKept() {
        anna()
        TestServer.startUpdaters()
        val activity = Robolectric.buildActivity(SettingsCarGroupsActivity::class.java).setup().get()
        TestServer.waitUntil { titles(activity.list(R.id.rlRecycler)) == listOf("Vans", "Trucks") }

        // The second row, Trucks, is expected to be the Realm CarGroup with id "2" and the
        // server's groups[1].
        rows(activity.list(R.id.rlRecycler))[1].toggle()

        assertFalse(Realm.getDefaultInstance().where(CarGroup::class.java).equalTo("id", "2").findFirst()!!.active)
        TestServer.waitUntil { !server().getAsJsonArray("groups")[1].asJsonObject.get("active").asBoolean }

        // A toggle the server never gets goes back.
        testServer.server.shutdown()
        rows(activity.list(R.id.rlRecycler))[0].toggle()
        TestServer.waitUntil { Realm.getDefaultInstance().where(CarGroup::class.java).equalTo("id", "1").findFirst()!!.active }
        // The switch is read from a fresh rows() lookup, so the restored state must reach the list
        // as well as Realm.
        assertTrue(rows(activity.list(R.id.rlRecycler))[0].findViewById<SwitchCompat>(R.id.swToggle).isChecked)
    }

    @Test
    fun territoriesAreAddedEditedAndDeleted() {
        anna()
        val list = Robolectric.buildActivity(TerritoriesActivity::class.java).setup().get()
        TestServer.waitUntil { titles(list.list()) == listOf("Depot", "Port") }

        list.findViewById<View>(R.id.fabAdd).performClick()
        val addIntent = shadowOf(list).nextStartedActivity
        val add = Robolectric.buildActivity(AddTerritoryActivity::class.java, addIntent).setup().get()
        // An empty form is expected to be refused with the territory_fill_fields toast before any
        // field is filled.
        add.findViewById<Button>(R.id.bSave).performClick()
        assertEquals(app.getString(R.string.territory_fill_fields), ShadowToast.getTextOfLatestToast())
        mapOf(R.id.etName to "Yard", R.id.etLat to "56.9", R.id.etLng to "24.2", R.id.etRadius to "150").forEach { (id, text) -> add.findViewById<EditText>(id).setText(text) }
        add.findViewById<Button>(R.id.bSave).performClick()
        TestServer.waitUntil { add.isFinishing }
        // A separately built child's result is not passed back by Robolectric on its own, so the
        // list is given RESULT_OK for the add intent, as a return from the add screen would give
        // it.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null)
        TestServer.waitUntil { titles(list.list()) == listOf("Depot", "Port", "Yard") }

        // Pressing Port opens AddTerritoryActivity for editing. peekNextStartedActivity leaves the
        // intent queued, so nextStartedActivity can take it for receiveResult below.
        rows(list.list())[1].performClick()
        val edit = Robolectric.buildActivity(AddTerritoryActivity::class.java, shadowOf(list).peekNextStartedActivity()).setup().get()
        assertEquals("Port", edit.findViewById<EditText>(R.id.etName).text.toString())
        edit.findViewById<Button>(R.id.bDelete).performClick()
        // The list receives whatever result code the edit screen set on delete, so the test does
        // not assume RESULT_OK.
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivity, shadowOf(edit).resultCode, null)
        TestServer.waitUntil { titles(list.list()) == listOf("Depot", "Yard") }
        // Both the list and the server's territories must have dropped Port and kept Yard after
        // Depot.
        assertEquals(listOf("Depot", "Yard"), server().getAsJsonArray("territories").map { it.asJsonObject.get("name").asString })
    }

    @Test
    fun notificationSettingsKeepMessagesAlertGroupsAndOpenChannelSettings() {
        anna()
        TestServer.startUpdaters()
        app.getPrefs().setToneUri(Uri.parse("content://media/internal/audio/media/4242"))   // a deleted sound
        val controller = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        val activity = controller.get()
        val rows = rows(activity.list())
        // Row 2 sums the alert groups: two of the three are on at the start.
        assertEquals("2/3 alert groups on", rows[2].subtitle())
        // With the stored tone unreadable, the sound row at index 5 is expected to fall back to
        // "Default".
        assertEquals("Default", rows[5].subtitle())

        rows[1].toggle()
        assertFalse(app.getPrefs().isMessagesEnabled())

        rows[2].performClick()
        val groups = Robolectric.buildActivity(NotificationSettings::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(listOf("Driving", "Vehicle", "Maintenance"), titles(groups.list()))
        rows(groups.list())[1].toggle()
        TestServer.waitUntil { server().getAsJsonArray("alert_groups")[1].asJsonObject.get("muted").asBoolean }
        // The test relies on pausing and resuming the settings screen to refresh the count to 1/3
        // after the child screen muted one group.
        controller.pause().resume()
        TestServer.waitUntil { rows(activity.list())[2].subtitle() == "1/3 alert groups on" }

        val channelSettings = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        // The package manager gets an activity for ACTION_APP_NOTIFICATION_SETTINGS before row 5
        // is pressed, and that action is expected to be the next started activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(channelSettings, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "android"; name = "NotificationSettings" }
        })
        rows(activity.list())[5].performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun problemReportNeedsAMessageThenIsSent() {
        anna()
        val controller = Robolectric.buildActivity(ReportProblemActivity::class.java).setup()
        val activity = controller.get()
        val send = activity.findViewById<Button>(R.id.bSend)
        send.performClick()
        assertEquals(app.getString(R.string.report_enter_message), ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.etMessage).setText("The map is empty")
        send.performClick()

        TestServer.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.report_submitted) }
        // A delivered report empties the message field and lands on the server as
        // problem_reports[0].
        assertEquals("", activity.findViewById<EditText>(R.id.etMessage).text.toString())
        assertEquals("The map is empty", server().getAsJsonArray("problem_reports")[0].asJsonObject.get("message").asString)

        // Sent, then the screen is left before the answer: the loader is gone on return.
        activity.findViewById<EditText>(R.id.etMessage).setText("Still empty")
        // The click, pause and stop all run while this thread holds the monitor of
        // testServer.server, so any server code that synchronizes on that same object waits until
        // the screen has stopped.
        synchronized(testServer.server) {
            send.performClick()
            controller.pause().stop()
        }
        TestServer.waitUntil { activity.findViewById<View>(R.id.rlLoaderFull).visibility == View.GONE }
        controller.start().resume()
    }

    @Test
    fun chosenLanguageIsKeptAndTheMenuReopensOnTheSettings() {
        anna()
        val activity = Robolectric.buildActivity(SettingsLanguageActivity::class.java).setup().get()
        assertEquals(listOf("English", "Latviešu"), titles(activity.list()))

        rows(activity.list())[1].performClick()

        // Choosing Latviešu is sent to the server and stored in prefs as "lv"; the screen then
        // finishes and starts MenuFragmentActivity.
        TestServer.waitUntil { activity.isFinishing }
        assertEquals("lv", server().get("language").asString)
        assertEquals("lv", app.getPrefs().getLanguage())
        val menu = shadowOf(activity).nextStartedActivity
        assertEquals(MenuFragmentActivity::class.java.name, menu.component!!.className)
        assertEquals(5, menu.getIntExtra(MenuFragmentActivity.extraKey, -1))
        assertEquals("settings", menu.getStringExtra("initialSection"))
        assertTrue(menu.getBooleanExtra("updateDb", false))
        // A screen built after the change must show its title in Latvian, so the stored language
        // must apply to newly created activities.
        val notifications = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()
        assertEquals("Paziņojumu iestatījumi", notifications.findViewById<TextView>(R.id.tvSettingsTitle).text.toString())
    }
}
