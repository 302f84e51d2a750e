/*
 * Shows the reports list. A back arrow that finishes the host is added only inside
 * MenuHolderActivity. The routes row opens RoutesReportsActivity and shows only while the observed
 * Access grants reports.routes; otherwise the empty text shows, and the two swap whenever the
 * access LiveData changes.
 */
package com.lanmenia.app.modules.lists.view

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmenia.app.ViewIds
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.login.domain.model.Access
import com.lanmenia.app.ui.menu_more.MenuHolderActivity
import com.lanmenia.app.ui.reports_routes.RoutesReportsActivity
import draugiemgroup.mapon.R

/** The reports the user may open; the routes report is the one there is. */
class ReportsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_reports, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Other hosts keep the toolbar as the layout has it.
        if (activity is MenuHolderActivity) view.findViewById<Toolbar>(ViewIds.toolbar).apply {
            setNavigationIcon(R.drawable.ic_action_back_white_png)
            setNavigationOnClickListener { activity?.finish() }
        }
        val routes = view.findViewById<View>(R.id.tvRoutesReport)
        routes.setOnClickListener { RoutesReportsActivity.start(requireContext()) }
        // Bound to the view's lifecycle, so a recreated view does not pile up observers; a null
        // Access or reports hides the row.
        App.getInstance().getPrefs().getAccessLiveData().observe(viewLifecycleOwner, Observer<Access> {
            routes.visibility = if (it?.reports?.routes == true) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.tvEmpty).visibility = if (routes.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        })
    }
}
