/*
 * Checks the driver behaviour detail screen: it loads the period it was started with, steps
 * between periods with the arrows, and opens the period dialog. Server answers can be held back,
 * so the test can show that a late answer for an abandoned period leaves the shown one unchanged.
 * After recreate, the test opens the dialog again and picks a week next to a clock change.
 */
package com.lanmenia.app.ui.behavior_detail

import android.app.Activity
import android.content.ContextWrapper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import com.lanmenia.app.TestServer
import com.lanmenia.app.dialogs.DatePeriodDialog
import com.lanmenia.app.ui.menu_behaviour.DaylightSavingZone
import com.lanmenia.app.ui.menu_behaviour.holdAnswers
import com.lanmenia.app.ui.menu_behaviour.release
import com.lanmenia.app.ui.menu_behaviour.requestDay
import com.lanmenia.app.ui.menu_behaviour.texts
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/**
 * The 2000dp screen height gives the recycler room to lay out every row the test reads as text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class BehaviorDetailActivityTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * This rule sets the time zone for the March 2023 week picked near the end.
     */
    @get:Rule
    val zone = DaylightSavingZone()

    /**
     * Start or end of the day offset days from today in the default zone; dayEdge(-1, true) is
     * yesterday at 23:59:59.999.
     */
    private fun dayEdge(offset: Int, end: Boolean): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, offset)
        set(Calendar.HOUR_OF_DAY, if (end) 23 else 0)
        set(Calendar.MINUTE, if (end) 59 else 0)
        set(Calendar.SECOND, if (end) 59 else 0)
        set(Calendar.MILLISECOND, if (end) 999 else 0)
    }.timeInMillis

    @Test
    fun driverDetailLoadsOnStartAndMovesByPeriod() {
        TestServer.signIn("anna@example.com", "demo123")
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The period runs from the start of the day 7 days ago to the end of yesterday, for driver
        // 11.
        BehaviorDetailActivity.start(caller, 11, "John Smith", dayEdge(-7, false), dayEdge(-1, true), 0)
        val controller = Robolectric.buildActivity(BehaviorDetailActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        val activity = controller.get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        TestServer.waitUntil { recycler.texts().contains("Average score") }

        assertEquals("John Smith", activity.findViewById<TextView>(R.id.tvTitle).text)
        val texts = recycler.texts()
        assertTrue(texts.containsAll(listOf("AB-1234 (Delivery Van)", "+37120000011", "B", "83.3 · place 5", "Distance: 120 km")))
        // Each event label is followed by its count, so six entries from Speeding cover three
        // pairs.
        assertEquals(listOf("Speeding", "1", "Harsh braking", "1", "Harsh acceleration", "0"),
            texts.subList(texts.indexOf("Speeding"), texts.indexOf("Speeding") + 6))

        // One step back; this period reports 100 km.
        activity.findViewById<View>(R.id.ivArrowLeft).performClick()
        TestServer.waitUntil { recycler.texts().contains("Distance: 100 km") }

        // The earlier period's answer comes last, and is not shown
        val held = testServer.holdAnswers(requestDay(-21)) { activity.findViewById<View>(R.id.ivArrowLeft).performClick() }
        // Two steps forward return to the start period before the held answer arrives.
        activity.findViewById<View>(R.id.ivArrowRight).performClick()
        activity.findViewById<View>(R.id.ivArrowRight).performClick()
        TestServer.waitUntil { recycler.texts().contains("Distance: 120 km") }
        held.release()
        // Once released, the answer for the abandoned period does not replace what is shown.
        assertTrue(recycler.texts().contains("Distance: 120 km"))

        activity.findViewById<View>(R.id.ivCalendar).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is DatePeriodDialog)

        // Turned, the screen's kept view model opens the dialog on the new screen
        controller.recreate()
        controller.get().findViewById<View>(R.id.ivCalendar).performClick()
        (ShadowDialog.getLatestDialog() as DatePeriodDialog).apply {
            // The dialog's context wraps the recreated activity, not the destroyed one.
            assertSame(controller.get(), (context as ContextWrapper).baseContext)
            // The week before the clocks go forward moves on to the next whole week
            findViewById<DatePicker>(R.id.dpStart).updateDate(2023, Calendar.MARCH, 13)
            findViewById<DatePicker>(R.id.dpEnd).updateDate(2023, Calendar.MARCH, 19)
            findViewById<Button>(R.id.bDone).performClick()
        }
        // Each picked bound moves seven days on: 13 becomes 20 March and 19 becomes 26 March.
        controller.get().findViewById<View>(R.id.ivArrowRight).performClick()
        TestServer.waitUntil { controller.get().findViewById<TextView>(R.id.tvDateText).text == "20.03.2023 - 26.03.2023" }
    }
}
