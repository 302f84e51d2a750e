/*
 * Hosts three pages in a view pager, fleet, services and repairs in that order, with the tab strip
 * bound to the pager.
 */
package com.lanmenia.app.ui.maintenance

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.adapter.TabsPagerAdapter
import com.lanmenia.app.ui.car_detail.domain.model.FragmentInfo
import com.lanmenia.app.ui.maintenance.fragments.fleet.FleetFragment
import com.lanmenia.app.ui.maintenance.fragments.repairs.RepairsFragment
import com.lanmenia.app.ui.maintenance.fragments.services.ServicesFragment
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.fragment_maintenance.*

/** The maintenance tab: the fleet, the service reminders and the repair costs. */
class MaintenanceFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_maintenance, container, false)

    // The pager is set up here, once the synthetic view properties can find their views.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list order is the page and tab order; the child fragment manager ties the pages to
        // this fragment.
        maintenanceViewPager.adapter = TabsPagerAdapter(childFragmentManager, listOf(
            FragmentInfo(getString(R.string.maintenance_fleet_title), FleetFragment(), "Fleet"),
            FragmentInfo(getString(R.string.maintenance_detail_services_title), ServicesFragment(), "Services"),
            FragmentInfo(getString(R.string.maintenance_detail_repairs_title), RepairsFragment(), "Repairs")
        ))
        // A limit of 2 keeps all three pages alive from any page, so switching tabs does not
        // rebuild a list.
        maintenanceViewPager.offscreenPageLimit = 2
        maintenanceTabs.setupWithViewPager(maintenanceViewPager)
    }
}
