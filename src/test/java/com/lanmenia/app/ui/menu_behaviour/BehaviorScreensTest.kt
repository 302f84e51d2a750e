/*
 * Checks the table, event and search screens in isolation, each started through its own static
 * start method from a bare caller activity. The shadow of the caller captures the started intent,
 * and that intent is used to build the real screen. The table and search screens are given a
 * drivers' ranking fetched straight from the stub server through the app's Retrofit service, while
 * the event screen fetches its own list. The tests then check the bound rows and the intent each
 * row starts.
 */
package com.lanmenia.app.ui.menu_behaviour

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.TestServer
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.ui.behavior_detail.BehaviorDetailActivity
import com.lanmenia.app.ui.behavior_event.BehaviorEventActivity
import com.lanmenia.app.ui.behavior_search.BehaviorSearchActivity
import com.lanmenia.app.ui.behavior_table.BehaviorTableActivity
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The table, event and search screens that the summary starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class BehaviorScreensTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * A plain Activity whose shadow records the intents the start methods send.
     */
    private lateinit var caller: Activity

    /**
     * Days as epoch milliseconds, the form the start methods take for the period bounds.
     */
    private fun day(offset: Int): Long = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.timeInMillis

    /** The drivers' ranking of the last seven days, as the server gives it. */
    private fun drivers(): BehaviourResponse {
        val app = ApplicationProvider.getApplicationContext<App>()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val service = app.getAppComponent().getRetrofit().create(DriversService::class.java)
        // Asks the service for the last seven days, bounded by yesterday, using the signed-in
        // token, full timestamp strings and language "en", and returns only the response's data.
        return UseCase.execute(service.getBehavior(app.getPrefs().getToken(), format.format(day(-7)), format.format(day(-1)), "en")).data
    }

    /**
     * Runs before each test; drivers() needs the token this sign-in stores.
     */
    @Before
    fun signIn() {
        TestServer.signIn("anna@example.com", "demo123")
        caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun tableListsTheWholeRankingAndOpensARow() {
        BehaviorTableActivity.start(caller, drivers(), 0, day(-7), day(-1))
        // The screen is built from the exact intent the start method sent, so its extras are the
        // ones under test.
        val activity = Robolectric.buildActivity(BehaviorTableActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // The data comes in the intent, so running the main looper is enough to bind the rows,
        // with no wait on the server.
        shadowOf(activity.mainLooper).idle()

        // Every driver, down to rank #8, is listed, and there is no "Show more" row as on the
        // summary.
        assertTrue(recycler.texts().containsAll(listOf("Maria Ozola", "Janis Ozols", "#8 · E 55.6 · 90 km")))
        assertFalse(recycler.texts().contains("Show more"))
        (recycler.withText("Janis Ozols")!!.parent as View).performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(BehaviorDetailActivity::class.java.name, detail.component!!.className)
        // The clicked row's driver id reaches the detail screen as the int "id" extra.
        assertEquals(17, detail.getIntExtra("id", 0))
    }

    @Test
    fun eventScreenFetchesTheEventsOfItsMetric() {
        BehaviorEventActivity.start(caller, "Peteris Kalns", "13", "speeding", BehaviorEventActivity.TYPE_DRIVER, day(-7), day(-1))
        val activity = Robolectric.buildActivity(BehaviorEventActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val list = activity.findViewById<ListView>(R.id.list)
        // The event list is fetched from the server after start, so the test waits for the adapter
        // to be set.
        TestServer.waitUntil { list.adapter != null }

        val day = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(day(-2))
        // Two speeding events two days ago, in date and time order, shown in the default locale's
        // dd.MM.yyyy HH:mm form.
        assertEquals(listOf("$day 09:00", "$day 09:20"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // The name passed to start becomes the action bar title.
        assertEquals("Peteris Kalns", activity.supportActionBar!!.title)
    }

    @Test
    fun searchKeepsTheMatchingNamesOfTheChosenGrades() {
        // Starts with the query "ozol" and the grade list ["A"], so only names matching the query
        // with grade A stay.
        BehaviorSearchActivity.start(caller, drivers(), null, "ozol", arrayListOf("A"))
        val activity = Robolectric.buildActivity(BehaviorSearchActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        shadowOf(activity.mainLooper).idle()

        assertEquals("ozol", activity.findViewById<EditText>(R.id.etSearch).text.toString())
        assertTrue(recycler.texts().contains("Maria Ozola"))
        assertFalse(recycler.texts().contains("Janis Ozols"))
        // Changing the text refilters the list; running the looper applies the change before the
        // check.
        activity.findViewById<EditText>(R.id.etSearch).setText("nobody")
        shadowOf(activity.mainLooper).idle()
        assertTrue(recycler.texts().contains("Nothing found"))
    }
}
