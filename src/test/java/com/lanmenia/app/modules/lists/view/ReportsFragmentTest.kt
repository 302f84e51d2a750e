/*
 * Shows the reports fragment, which MenuItemsHelper creates for id 5, in a bare activity and
 * checks what each signed-in user sees and what the routes entry opens. It also checks that
 * MenuHolderActivity, given the same id, closes from its toolbar's back arrow. What is shown
 * depends on the user, so each test signs in against the rule's server before building the screen.
 */
package com.lanmenia.app.modules.lists.view

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageButton
import com.lanmenia.app.ViewIds
import com.lanmenia.app.TestServer
import com.lanmenia.app.ui.menu.custom.MenuItemsHelper
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import com.lanmenia.app.ui.reports_routes.RoutesReportsActivity
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /**
     * commitNow adds the fragment synchronously, so its views can be found as soon as this
     * returns. The !! fails the test if no fragment exists for that id.
     */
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

        // Robolectric records the started intent instead of opening the screen, so the intent's
        // target class is compared.
        assertEquals(RoutesReportsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun userWithoutRouteReportsSeesNoRoutesReport() {
        // This user is expected to have no routes report, so its entry is gone and the empty text
        // shows instead.
        TestServer.signIn("dan@example.com", "drive456")
        val activity = showReports()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvRoutesReport).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun insideTheMenuHolderTheBackArrowClosesIt() {
        TestServer.signIn("anna@example.com", "demo123")
        val holder = Robolectric.buildActivity(MenuHolderActivity::class.java, Intent().putExtra("id", 5)).setup().get()

        // The back arrow is taken as the toolbar's only ImageButton child, and single fails if
        // there is none or more than one.
        val toolbar = holder.findViewById<Toolbar>(ViewIds.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        assertTrue(holder.isFinishing)
    }
}
