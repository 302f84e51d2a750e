/*
 * Feeds push payloads into MyFirebaseMessagingService and checks the notifications it posts: their
 * channels and texts, how alerts are grouped and counted, and where a tap leads. It also checks
 * that a refreshed token is stored and reaches the server. The push helper hands any service the
 * messaging service started to one shared store service. That store therefore keeps its state
 * across every push and clear in a test. Tests that match alerts to groups call startUpdaters
 * first.
 */
package com.lanmenia.app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.google.firebase.messaging.FirebaseMessagingService
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu_more.MoreFragment
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes as the push service hands them to MyFirebaseMessagingService, and token refreshes. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Lazy, so it is created on first use and then reused for the rest of the test.
     */
    private val store by lazy { Robolectric.buildService(FirebaseMessageStoreService::class.java).create() }

    /** Delivers a push; the services it starts (the store service) run as the system would run them. */
    private fun push(vararg data: Pair<String, String>) {
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        // Robolectric only records started services, so the recorded intent is replayed into the
        // store by hand. If none was started, nothing more runs.
        shadowOf(app).nextStartedService?.let { store.withIntent(it).startCommand(0, 1) }
    }

    private fun alert(group: String, text: String) = push("notification_type_id" to "alert", "groupname" to group, "text" to text)

    private fun posted(): List<Notification> = shadowOf(manager).allNotifications

    /**
     * If the extra is absent, toString on the null value gives the text "null".
     */
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.bigText() = extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()

    /**
     * startUpdaters clears the stored groups and waits until they are loaded again, so alerts can
     * be matched to a group.
     */
    private fun signedInWithGroups() {
        TestServer.signIn("anna@example.com", "demo123")
        TestServer.startUpdaters()
    }

    @Test
    fun eachKindOfPushBecomesItsNotification() {
        signedInWithGroups()

        alert("driving", "Speeding on A2")
        push("notification_type_id" to "relay", "car_label" to "Van", "car_number" to "AB-123",
            "relay_title" to "Engine block", "relay_state" to "true", "relay_type" to "engine")
        push("notification_type_id" to "maintenance", "text" to "Insurance expires", "car_number" to "AB-123", "service_title" to "Insurance")
        push("notification_type_id" to "message", "body" to "Call the office", "shouldShowAlert" to "true")

        // Keyed by channel, so a size of 4 means the four pushes went to four channels, each of
        // which must be registered with the manager.
        val byChannel = posted().associateBy { it.channelId }
        assertEquals(4, byChannel.size)
        byChannel.keys.forEach { assertTrue(it, manager.getNotificationChannel(it) != null) }
        fun check(channel: String, title: String, text: String) = byChannel.getValue(channel).let {
            assertEquals(title to text, it.title() to it.text())
        }
        check(FirebaseMessageStoreService.channelAlerts, "Driving", "Speeding on A2")
        // The relay title joins label and number, and a relay_state of true reads as enabled.
        check(FirebaseMessageStoreService.channelRelay, "Van (AB-123)", "Engine block is now enabled")
        check(FirebaseMessageStoreService.channelMaintenance, "Maintenance reminder", "Insurance expires")
        check(FirebaseMessageStoreService.channelMessages, "New message", "Call the office")
    }

    /** The tabs the menu shows as chosen. */
    private fun MenuFragmentActivity.chosenTabs(): List<Any?> {
        val tabs = findViewById<TabLayout>(ViewIds.menuTabs)
        // A tab counts as chosen when its title has the primary colour, and its tag is returned
        // rather than its position.
        val chosen = ContextCompat.getColor(this, R.color.colorPrimary)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }
            .filter { it.customView!!.findViewById<TextView>(ViewIds.tvTabTitle).currentTextColor == chosen }.map { it.tag }
    }

    @Test
    fun aTapOpensItsSectionInTheMenu() {
        TestServer.signIn("anna@example.com", "demo123")
        // Each type maps to the tag of the tab it should select. One payload carries every field
        // the four types read, so only the type changes.
        mapOf("relay" to listOf(0), "maintenance" to listOf(1), "message" to listOf(3), "alert" to listOf(9)).forEach { (type, tabs) ->
            manager.cancelAll()
            push("notification_type_id" to type, "groupname" to "driving", "text" to "x", "notification_type" to "licence",
                "shouldShowAlert" to "true")
            // single holds because notifications are cancelled before each push, and the saved
            // intent is the one a tap would start.
            val tap = shadowOf(posted().single().contentIntent).savedIntent
            val menu = Robolectric.buildActivity(MenuFragmentActivity::class.java, tap).setup().get()
            // The type is passed as the failure message, so a failure names the push type.
            assertEquals(type, tabs, menu.chosenTabs())
            // Alerts are reports: off the bar they open inside More.
            if (type == "alert") assertTrue(menu.supportFragmentManager.findFragmentById(R.id.flContainer) is MoreFragment)
        }
    }

    @Test
    fun aRefreshedTokenReachesTheServer() {
        TestServer.signIn("anna@example.com", "demo123")
        // The menu is opened first, so the refresh arrives while a signed-in app is running.
        Robolectric.buildActivity(MenuFragmentActivity::class.java).setup()

        val refresh = Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH)
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java, refresh).create().startCommand(0, 1)

        val token = FirebaseInstanceId.getInstance().token
        assertEquals(token, app.getPrefs().getPushToken())
        // The upload to the server is asynchronous, so it is polled, unlike the prefs check above.
        TestServer.waitUntil { testServer.server.androidToken("anna@example.com") == token }
    }

    @Test
    fun alertsOfAGroupAreCountedInOneNotificationUntilDismissed() {
        signedInWithGroups()
        alert("driving", "Speeding 1")
        alert("driving", "Speeding 2")
        alert("vehicle", "Door open")

        val driving = posted().single { it.title() == "Driving" }
        // Two alerts in one group share one notification. Its text is the count, and its big text
        // lists the alerts newest first, each ending in an ellipsis and a newline.
        assertEquals("2 new alerts", driving.text())
        assertEquals("Speeding 2…\nSpeeding 1…\n", driving.bigText())
        val vehicle = posted().single { it.title() == "Vehicle" }
        assertEquals("Door open", vehicle.text())

        // Dismissing one group clears its count only; a clear without a group changes nothing.
        store.withIntent(shadowOf(driving.deleteIntent).savedIntent).startCommand(0, 1)
        // This clear request carries no group, and the checks below show it resets neither count.
        store.withIntent(Intent().putExtra(FirebaseMessageStoreService.extraActionKey,
            FirebaseMessageStoreService.actionClearNotificationCount)).startCommand(0, 1)
        alert("driving", "Speeding 3")
        alert("vehicle", "Door closed")
        // After its dismissal the driving group starts over at one alert, while the vehicle group
        // goes on counting to 2.
        assertEquals("Speeding 3", posted().single { it.title() == "Driving" }.text())
        assertEquals("2 new alerts", posted().single { it.title() == "Vehicle" }.text())

        (4..8).forEach { alert("driving", "Speeding $it") }
        // Alerts 3 to 8 make six. The big text lists the newest four, then a blank line and the
        // other 2 as a count.
        assertEquals("Speeding 8…\nSpeeding 7…\nSpeeding 6…\nSpeeding 5…\n\nand 2 other new alerts",
            posted().single { it.title() == "Driving" }.bigText())
    }

    @Test
    fun mutedGroupsSilentOrSwitchedOffMessagesPostNothingAndEachMessageIsItsOwn() {
        signedInWithGroups()
        // The maintenance group is expected to be muted, and a message with shouldShowAlert false
        // is silent, so neither posts anything.
        alert("maintenance", "Oil change due")
        push("notification_type_id" to "message", "body" to "Quiet", "shouldShowAlert" to "false")
        assertEquals(0, posted().size)

        push("notification_type_id" to "message", "body" to "First", "shouldShowAlert" to "true")
        push("notification_type_id" to "message", "body" to "Second", "shouldShowAlert" to "true")
        // Each message gets its own notification, and the texts are sorted so the check does not
        // rest on the manager's order.
        assertEquals(listOf("First", "Second"), posted().map { it.text() }.sorted())

        app.getPrefs().setMessagesEnabled(false)
        push("notification_type_id" to "message", "body" to "Third", "shouldShowAlert" to "true")
        assertEquals(2, posted().size)
    }
}
