/*
 * Plugs the fleet view model into the shared maintenance list; each hook of the base class passes
 * straight through.
 */
package com.lanmenia.app.ui.maintenance.fragments.fleet

import com.lanmenia.app.ui.maintenance.fragments.fleet.domain.viewmodel.FleetViewModel
import com.lanmenia.app.ui.maintenance.list.MaintenanceListFragment
import com.lanmenia.app.ui.maintenance_detail.MaintenanceDetailActivity

/** The fleet list of the maintenance tab; a vehicle opens its maintenance detail. */
class FleetFragment : MaintenanceListFragment() {

    /**
     * Built on first use, with the service, login and error handler taken from the base class.
     */
    private val viewModel by lazy { createViewModel { FleetViewModel(maintenanceService, loginManager, apiErrorHandler) } }

    override fun items() = viewModel.getFleetData()

    override fun loading() = viewModel.getLoadingState()

    override fun start() = viewModel.start()

    override fun search(phrase: String) = viewModel.onSearch(phrase)

    override fun refresh() = viewModel.refresh()

    override fun onItemClick(id: String) {
        // Without a context nothing opens; the title comes from the view model for that id.
        context?.let { MaintenanceDetailActivity.start(it, id, viewModel.determineTitleFor(id)) }
    }
}
