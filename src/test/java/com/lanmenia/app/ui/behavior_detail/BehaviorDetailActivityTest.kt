package com.lanmenia.app.ui.behavior_detail

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lanmenia.app.TestServer
import com.lanmenia.app.dialogs.DatePeriodDialog
import com.lanmenia.app.ui.menu_behaviour.texts
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class BehaviorDetailActivityTest {

    @get:Rule
    val testServer = TestServer()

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
        BehaviorDetailActivity.start(caller, 11, "John Smith", dayEdge(-7, false), dayEdge(-1, true), 0)
        val activity = Robolectric.buildActivity(BehaviorDetailActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        TestServer.waitUntil { recycler.texts().contains("Average score") }

        assertEquals("John Smith", activity.findViewById<TextView>(R.id.tvTitle).text)
        val texts = recycler.texts()
        assertTrue(texts.containsAll(listOf("AB-1234 (Delivery Van)", "+37120000011", "B", "83.3 · place 5", "Distance: 120 km")))
        assertEquals(listOf("Speeding", "1", "Harsh braking", "1", "Harsh acceleration", "0"),
            texts.subList(texts.indexOf("Speeding"), texts.indexOf("Speeding") + 6))

        activity.findViewById<View>(R.id.ivArrowLeft).performClick()
        TestServer.waitUntil { recycler.texts().contains("Distance: 100 km") }

        activity.findViewById<View>(R.id.ivCalendar).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is DatePeriodDialog)
    }
}
