package com.lanmenia.app.modules.lists.view

import android.support.v7.app.AppCompatActivity
import android.view.View
import com.lanmenia.app.TestServer
import com.lanmenia.app.ui.menu.custom.MenuItemsHelper
import com.lanmenia.app.ui.reports_routes.RoutesReportsActivity
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportsFragmentTest {

    @get:Rule
    val testServer = TestServer()

    private fun showReports(): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, MenuItemsHelper.createFragment(5)!!).commitNow()
        return activity
    }

    @Test
    fun reportsTabListsTheRoutesReportAndOpensIt() {
        TestServer.signIn("anna@example.com", "demo123")
        val activity = showReports()

        activity.findViewById<View>(R.id.tvRoutesReport).performClick()

        assertEquals(RoutesReportsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun userWithoutRouteReportsSeesNoRoutesReport() {
        TestServer.signIn("dan@example.com", "drive456")

        assertEquals(View.GONE, showReports().findViewById<View>(R.id.tvRoutesReport).visibility)
    }
}
