/*
 * Tests the maintenance tab of the menu screen: its fleet page is searched and a vehicle opens its
 * maintenance detail, and an overdue service is marked done on its services page. The tab's count
 * badge is checked to follow the services change. openMaintenanceTab has to run first, because it
 * sets the activity that tabs() and badge() read.
 */
package com.lanmenia.app.ui.maintenance

import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import com.lanmenia.app.ui.maintenance.fragments.fleet.FleetFragment
import com.lanmenia.app.ui.maintenance.fragments.services.ServicesFragment
import com.lanmenia.app.ui.maintenance_detail.MaintenanceDetailActivity
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The 1000dp screen height gives the pages room to lay out the rows the test reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MaintenanceFragmentTest {

    @get:Rule
    val testServer = TestServer()

    private lateinit var activity: MenuFragmentActivity

    /** Signs in, opens the menu and taps the maintenance tab. */
    private fun openMaintenanceTab(): MaintenanceFragment {
        TestServer.signIn("anna@example.com", "demo123")
        activity = Robolectric.buildActivity(MenuFragmentActivity::class.java).setup().get()
        // The maintenance tab is found by its tag 1, not by its position.
        tabs().let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.tag == 1 }.select() }
        // Idling commits the fragment that the tab switch queued.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.flContainer) as MaintenanceFragment
    }

    private fun tabs() = activity.findViewById<TabLayout>(ViewIds.menuTabs)

    /**
     * The count on the maintenance tab, or null while its count view is not visible.
     */
    private fun badge(): String? = (0 until tabs().tabCount).map { tabs().getTabAt(it)!! }.first { it.tag == 1 }
        .customView!!.findViewById<TextView>(ViewIds.tvCount).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * The view of the first child fragment of type T.
     */
    private inline fun <reified T : Fragment> MaintenanceFragment.page(): View =
        childFragmentManager.fragments.first { it is T }.view!!

    @Test
    fun fleetIsSearchedAndAVehicleOpensItsMaintenance() {
        val fleet = openMaintenanceTab().page<FleetFragment>()
        TestServer.waitUntil { fleet.rows() == listOf("AB-1234", "CD-5678", "EF-9012") }

        fleet.findViewById<EditText>(R.id.etSearch).setText("truck")
        // The search matches car names, so "truck" leaves only the service truck.
        TestServer.waitUntil { fleet.rows() == listOf("CD-5678") }
        fleet.row("CD-5678").performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MaintenanceDetailActivity::class.java.name, started.component!!.className)
        // The detail screen gets the car's id and a title made of its number and name.
        assertEquals("102", started.getStringExtra("carId"))
        assertEquals("CD-5678 Service Truck", started.getStringExtra("title"))
    }

    @Test
    fun markingAnOverdueServiceDoneIsSentAndTheBadgeFollows() {
        val services = openMaintenanceTab().page<ServicesFragment>()
        val overdueShown = { services.rowsWithValue(activity.getString(R.string.maintenance_status_overdue)) }
        // The badge counts the overdue services that the list shows and one overdue licence.
        TestServer.waitUntil { overdueShown() == listOf("Oil change", "Brake check") && badge() == "3" }

        // Tapping an overdue service asks for confirmation, and the positive button marks it done.
        services.row("Oil change").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        TestServer.waitUntil { overdueShown() == listOf("Brake check") && badge() == "2" }
        // Oil change now appears after the Done entry, and Brake check is the only overdue row
        // left.
        assertEquals(listOf("Brake check", "Tyre change", "", "Done", "Oil change", "Annual inspection"), services.rows())
    }
}
