/*
 * Checks when the app's socket opens, logs in and closes. The cases are sign-in, logout followed
 * by a new user, background and foreground, a failed login-data request, and being online and
 * signed in. The server reports which users are logged in on the socket, and waitForSocketUsers
 * polls until that list and the client's connected flag agree. Network loss is simulated by
 * clearing the active network on the shadow ConnectivityManager and broadcasting
 * CONNECTIVITY_ACTION.
 */
package com.lanmenia.app.socket

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class SocketManagerTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val repository get() = app.getRepositoryManager().getSocketRepository()
    private val anna = listOf("anna@example.com")

    /** Signs in as Anna and opens the menu, which starts the socket. */
    private fun startMenu(): ActivityController<MenuFragmentActivity> {
        TestServer.signIn("anna@example.com", "demo123")
        return Robolectric.buildActivity(MenuFragmentActivity::class.java).setup()
    }

    private fun waitForSocketUsers(users: List<String>) = TestServer.waitUntil {
        // Connected must match whether any user is expected, so an empty list also waits for the
        // client to see the socket closed.
        testServer.server.socketUsers() == users && app.getSocketManager().socketConnectionHelper.isConnected() == users.isNotEmpty()
    }

    /** Gives a dropped attempt the time that a real one would take to log in, then checks that none did. */
    private fun assertStaysClosed() {
        // An absence cannot be polled for, so a fixed wait comes first, then the looper is idled
        // so queued callbacks run before the checks.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), testServer.server.socketUsers())
        assertFalse(app.getSocketManager().socketConnectionHelper.isConnected())
    }

    /** Loses the network and regains it, as the system tells the app. */
    private fun dropAndRegainNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The current network is saved so it can be restored, and the pause between loss and
        // return lets the loss be handled first.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @Test
    fun connectsAndLogsInAfterSignIn() {
        startMenu()
        waitForSocketUsers(anna)
    }

    @Test
    fun subscribeIsAnsweredByItsIdAndThePositionComesAsAnEvent() {
        startMenu()
        waitForSocketUsers(anna)

        app.getSocketManager().subscribe(101)

        // The route answers the subscribe and the position arrives as a separate event, so both
        // are polled.
        TestServer.waitUntil { repository.getActiveRoute().value != null && repository.getVehiclePosition().value != null }
        assertTrue(repository.getActiveRoute().value!!.route!!.path.isNotEmpty())
        assertEquals(101, repository.getVehiclePosition().value!!.cid)
    }

    @Test
    fun afterALogoutTheNextUserHasTheSocket() {
        val menu = startMenu()
        waitForSocketUsers(anna)

        menu.get().logout()
        waitForSocketUsers(emptyList())
        TestServer.signIn("dan@example.com", "drive456")
        app.initUpdaters()
        // initUpdaters is what reconnects the socket for the new session after sign-in.
        waitForSocketUsers(listOf("dan@example.com"))
    }

    @Test
    fun closesInTheBackgroundAndReopensInTheForeground() {
        val menu = startMenu()
        waitForSocketUsers(anna)

        // Pausing and stopping the menu puts the app in the background, which should close the
        // socket.
        menu.pause().stop()
        waitForSocketUsers(emptyList())

        menu.start()
        waitForSocketUsers(anna)

        // A network regained after the return opens the socket once, not once for each return.
        val tree = Timber.DebugTree().also { Timber.plant(it) }
        fun opens() = ShadowLog.getLogs().count { it.msg == "Open socket connection..." }
        dropAndRegainNetwork()
        TestServer.waitUntil { opens() > 0 }
        Thread.sleep(300)
        Timber.uproot(tree)
        assertEquals(1, opens())
    }

    @Test
    fun aFailedLoginDataRequestLeavesTheSocketToOpenWhenTheNetworkReturns() {
        TestServer.signIn("anna@example.com", "demo123")
        // The API URL is pointed away from the test server before the menu opens, so the
        // login-data request fails and logs an error.
        System.setProperty("api.base.url", "http://127.0.0.1:9/")
        Robolectric.buildActivity(MenuFragmentActivity::class.java).setup()
        TestServer.waitUntil { ShadowLog.getLogsForTag("Fleet").any { it.msg.startsWith("socket.getLoginData - api error") } }

        System.setProperty("api.base.url", testServer.server.baseUrl())
        // With the URL restored, the regained network is what the test expects to open the socket
        // and log in.
        dropAndRegainNetwork()
        waitForSocketUsers(anna)
    }

    @Test
    fun opensOnlyWhenOnlineAndLoggedIn() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Sent sticky, so receivers that register when the menu starts still see the offline
        // state.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val menu = startMenu()
        assertStaysClosed()

        shadowOf(connectivity).setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitForSocketUsers(anna)

        // With user data cleared, returning to the foreground must not open the socket, even
        // though the network is up.
        app.getPrefs().clearUserData()
        menu.pause().stop()
        waitForSocketUsers(emptyList())
        menu.start()
        assertStaysClosed()
    }
}
