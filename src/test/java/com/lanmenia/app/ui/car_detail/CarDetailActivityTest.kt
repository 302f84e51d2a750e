/*
 * Tests the car detail screen opened the way the app does it, with a car fetched from the test
 * server through the app's own Retrofit service. car() is also used after an action to read the
 * server's copy of a car back. The tests cover tabs that follow the user's access, the favourite
 * star, paged alerts, marking alerts read, the offline snackbar, and the screen closing or
 * dropping tabs when access changes.
 */
package com.lanmenia.app.ui.car_detail

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.base.BaseItemAdapter
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.ui.car_detail.tabs.alerts.AlertItem
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_car_detail.*
import kotlinx.android.synthetic.main.fragment_car_detail_alerts.*
import kotlinx.android.synthetic.main.fragment_car_detail_currently.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CarDetailActivityTest {

    @get:Rule
    val testServer = TestServer()

    private val app: App get() = ApplicationProvider.getApplicationContext()

    /**
     * A blocking call with the stored token; first throws if the account has no car with that id.
     */
    private fun car(id: String): Detail =
        UseCase.execute(app.getAppComponent().getRetrofit().create(CarService::class.java).getCars(app.getPrefs().getToken()))
            .data.units.first { it.id == id }

    /** Opens the car's detail the way the live map and the search do. */
    private fun open(carId: String): CarDetailActivity {
        // A plain activity only serves as the caller, so the intent that start builds can be taken
        // from its shadow.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        CarDetailActivity.start(caller, car(carId))
        return Robolectric.buildActivity(CarDetailActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
    }

    /**
     * Anna's access shows three tabs for car 101, while Dan's car 201 gets only one.
     */
    @Test
    fun showsTheTabsTheAccessAllowsAndTheCarsCurrentState() {
        TestServer.signIn("anna@example.com", "demo123")
        val activity = open("101")

        assertEquals("Delivery Van", activity.tvActionTitle.text)
        assertEquals(listOf("Currently", "Routes", "Alerts"), (0 until activity.sliding_tabs.tabCount).map { activity.sliding_tabs.getTabAt(it)!!.text })
        // The first available fragment is the Currently tab, whose fields show the car's live
        // state.
        val currently = activity.availableFragments[0].fragment
        assertEquals(listOf("AB-1234", "Driving", "Brivibas iela 1, Riga", "54 km/h", "Anna Demo"),
            listOf(currently.tvCurrentNumber, currently.tvCurrentState, currently.tvCurrentAddress, currently.tvCurrentSpeed, currently.tvCurrentDriver).map { it.text.toString() })

        TestServer.signIn("dan@example.com", "drive456")
        assertEquals(1, open("201").sliding_tabs.tabCount)
    }

    @Test
    fun starTogglesTheFavouriteOnTheServer() {
        TestServer.signIn("anna@example.com", "demo123")
        val activity = open("101")
        // Car 101 starts as a favourite, so the star is the selected drawable.
        assertEquals(R.drawable.ic_star_selected, shadowOf(activity.ibFav.drawable).createdFromResId)

        activity.ibFav.performClick()

        // Waits for the toggle to come back before checking the drawable and the server's copy.
        TestServer.waitUntil { !activity.detail.favorite }
        assertEquals(R.drawable.ic_star_unselected, shadowOf(activity.ibFav.drawable).createdFromResId)
        assertFalse(car("101").favorite)
    }

    /**
     * Car 103 has 12 alerts: the first page brings 10 and scrolling to the last row loads the
     * other 2.
     */
    @Test
    fun alertsTabListsTheAlertsPageByPage() {
        TestServer.signIn("anna@example.com", "demo123")
        val alerts = open("103").availableFragments[2].fragment
        val adapter = alerts.rvAlerts.adapter as BaseItemAdapter
        fun count() = adapter.items.count { it is AlertItem }

        TestServer.waitUntil { count() == 10 }
        alerts.rvAlerts.scrollToPosition(9)
        TestServer.waitUntil { count() == 12 }
        // With no more alerts to fetch, endless loading is turned off.
        assertTrue(alerts.rvAlerts.endlessDisabled)
        // Builds and binds a holder for position 0 directly, so its title is read without waiting
        // for layout.
        val first = adapter.createViewHolder(alerts.rvAlerts, adapter.getItemViewType(0)).also { adapter.bindViewHolder(it, 0) }
        assertEquals("Speeding", first.itemView.findViewById<TextView>(R.id.tvAlertTitle).text)
    }

    @Test
    fun openingTheAlertsTabMarksThemRead() {
        TestServer.signIn("anna@example.com", "demo123")
        val activity = open("103")
        // Four unread alerts before the Alerts tab is shown.
        assertEquals(4, car("103").alertsUnread)

        // Page 2 is the Alerts tab; showing it is enough to mark them read on the server.
        activity.viewpager.currentItem = 2

        TestServer.waitUntil { car("103").alertsUnread == 0 }
    }

    @Test
    fun noNetworkShowsTheSnackbarUntilTheConnectionIsBack() {
        TestServer.signIn("anna@example.com", "demo123")
        val activity = open("101")
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Kept so the same network can be restored after the outage.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo

        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        TestServer.waitUntil { activity.findViewById<TextView>(R.id.snackbar_text)?.text == "No internet connection" }

        connectivity.setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Two seconds on the main looper let the snackbar finish leaving after the connection
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(null, activity.findViewById<View>(R.id.snackbar_text))
    }

    @Test
    fun routesTabGoesWhenItsAccessIsLost() {
        TestServer.signIn("anna@example.com", "demo123")
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        CarDetailActivity.start(caller, car("101"))
        val detail = Robolectric.buildActivity(CarDetailActivity::class.java, shadowOf(caller).nextStartedActivity).setup()

        // Access without routes; the detail screen applies it when it resumes.
        app.getPrefs().updateAccess(Access(online = true, alerts = true))
        detail.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()

        val activity = detail.get()
        assertEquals(listOf("Currently", "Alerts"), (0 until activity.sliding_tabs.tabCount).map { activity.sliding_tabs.getTabAt(it)!!.text })
    }

    @Test
    fun closesWhenOnlineAccessIsLost() {
        TestServer.signIn("anna@example.com", "demo123")
        val activity = open("101")

        app.getPrefs().updateAccess(Access(online = false))

        // Losing online access finishes the screen at once, with no wait.
        assertTrue(activity.isFinishing)
    }
}
