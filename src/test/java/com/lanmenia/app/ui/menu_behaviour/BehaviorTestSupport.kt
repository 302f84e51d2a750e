package com.lanmenia.app.ui.menu_behaviour

import android.os.Looper
import android.support.design.widget.TabLayout
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import com.lanmenia.app.database.model.DriverRealm
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import draugiemgroup.mapon.R
import io.realm.Realm
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Signs Anna in, starts the menu, waits for the drivers and vehicles, and opens the behaviour tab. */
fun openBehaviourTab(): Pair<MenuFragmentActivity, MenuBehaviorFragment> {
    TestServer.signIn("anna@example.com", "demo123")
    val activity = Robolectric.buildActivity(MenuFragmentActivity::class.java).setup().get()
    TestServer.waitUntil {
        Realm.getDefaultInstance().where(DriverRealm::class.java).findAll().size == 8 && activity.carDataUpdater.value != null
    }
    val tabs = activity.findViewById<TabLayout>(ViewIds.menuTabs)
    (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == 2 }.select()
    TestServer.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.flContainer) is MenuBehaviorFragment }
    return activity to activity.supportFragmentManager.findFragmentById(R.id.flContainer) as MenuBehaviorFragment
}

/** The day that many days from today as requests give it: 2024-05-31. */
fun requestDay(offset: Int): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time)

/**
 * Has the server answer the requests whose path holds [text] only once the returned latch opens, as a
 * slow server does; [action] must send such a request.
 */
fun TestServer.holdAnswers(text: String, action: () -> Unit): CountDownLatch {
    val arrived = CountDownLatch(1)
    val release = CountDownLatch(1)
    val handle = StubServer::class.java.getDeclaredMethod("handle", RecordedRequest::class.java).apply { isAccessible = true }
    (StubServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server) as MockWebServer)
        .setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path.contains(text)) arrived.countDown().also { release.await() }
                return handle.invoke(server, request) as MockResponse
            }
        })
    action()
    check(arrived.await(5, TimeUnit.SECONDS)) { "no request for $text" }
    return release
}

/** Lets the held answers go and runs the main looper for a second, long enough for them to arrive. */
fun CountDownLatch.release() {
    countDown()
    val end = System.currentTimeMillis() + 1000
    while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(20) }
}

/** Runs a test in a time zone with daylight saving: in Riga the clocks went forward on 26.03.2023. */
class DaylightSavingZone : ExternalResource() {
    private val zone = TimeZone.getDefault()
    override fun before() = TimeZone.setDefault(TimeZone.getTimeZone("Europe/Riga"))
    override fun after() = TimeZone.setDefault(zone)
}
