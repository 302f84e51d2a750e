/*
 * Robolectric tests of the login screen against TestServer: signing in, a rejected password, an
 * invalid email, per-user tab languages across logout, a stored session and the reset link. Each
 * test starts MainActivity and fills the form through small helpers. Where the result arrives
 * later, it waits on TestServer.waitUntil before asserting.
 */
package com.lanmenia.app

import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import com.lanmenia.app.ui.menu_settings.SettingsFragment
import com.lanmenia.app.ui.reset_password.ResetPasswordActivity
import com.lanmenia.ui.EditText
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()

    /**
     * setup() runs the activity through create, start and resume, so the screen is laid out and
     * ready to use.
     */
    private fun startLogin() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.fill(email: String, password: String) {
        findViewById<EditText>(R.id.etEmail).setText(email)
        findViewById<EditText>(R.id.etPassword).setText(password)
    }

    /**
     * Clicks the first view with id clRoot in the screen, which these tests use as the login
     * button.
     */
    private fun MainActivity.clickLogin() = findViewById<View>(R.id.clRoot).performClick()

    @Test
    fun rightPasswordStoresSessionAndOpensMenu() {
        val activity = startLogin()
        activity.fill("anna@example.com", "demo123")
        activity.clickLogin()

        TestServer.waitUntil { activity.isFinishing }
        assertEquals(MenuFragmentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val session = app.getPrefs()
        // The session stored after login must carry access data whose maintenance flag is true for
        // this account.
        assertTrue(session.getAccessLiveData().value!!.maintenance)
        // Fetching the user with the stored token proves the token belongs to the account that
        // signed in.
        val user = UseCase.execute(TestServer.userService().getUser(session.getToken())).data
        assertEquals("anna@example.com", user.user.email)
    }

    @Test
    fun wrongPasswordShowsLoginError() {
        val activity = startLogin()
        activity.fill("anna@example.com", "wrong")
        activity.clickLogin()

        TestServer.waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.error_login), ShadowToast.getTextOfLatestToast())
        assertFalse(app.getPrefs().isLoggedIn())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun invalidEmailKeepsLoginDisabled() {
        val activity = startLogin()
        activity.fill("anna.example.com", "demo123")
        activity.clickLogin()

        // Nothing marks the end here, so the test sleeps and then drains the main looper to let
        // any posted work run before checking that nothing happened.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertNull(ShadowToast.getLatestToast())
    }

    private fun signInAndReadTabs(email: String, password: String): List<String> {
        val login = startLogin()
        login.fill(email, password)
        login.clickLogin()
        TestServer.waitUntil { login.isFinishing }
        // A fresh menu activity, not the one the login started; its tab titles come from each
        // tab's custom view.
        val tabs = Robolectric.buildActivity(MenuFragmentActivity::class.java).setup().get().findViewById<TabLayout>(ViewIds.menuTabs)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(ViewIds.tvTabTitle).text.toString() }
    }

    @Test
    fun signInShowsTheUsersLanguageAndAfterLogoutTheNextUsers() {
        val users = TestServer.userService()
        // Logs in directly on the server to get the key, and sets that account's language before
        // signing in through the UI.
        UseCase.execute(users.setLanguage(UseCase.execute(users.login("anna@example.com", "demo123")).data.key, "lv"))
        assertEquals(listOf("Karte", "Apkope", "Braukšanas stils", "Ziņas", "Vairāk"), signInAndReadTabs("anna@example.com", "demo123"))

        // The cast below only holds if this intent makes the holder show SettingsFragment in its
        // container.
        val holder = Robolectric.buildActivity(MenuHolderActivity::class.java, Intent().putExtra("id", 8)).setup().get()
        (holder.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment).showLogoutAlert()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestServer.waitUntil { holder.isFinishing }

        // A second account signing in after logout gets its own tabs and language, not those of
        // the previous session.
        assertEquals(listOf("Map", "Messages", "Reports", "Settings"), signInAndReadTabs("dan@example.com", "drive456"))
    }

    @Test
    fun storedSessionOpensMenuDirectly() {
        TestServer.signIn("dan@example.com", "drive456")
        val activity = startLogin()

        // With a session stored beforehand, the login screen finishes during setup and opens the
        // menu.
        assertTrue(activity.isFinishing)
        assertEquals(MenuFragmentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun forgotPasswordOpensReset() {
        val activity = startLogin()
        activity.findViewById<TextView>(R.id.tvForgotPassword).performClick()

        assertEquals(ResetPasswordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
