/*
 * Connects the repairs view model to the shared maintenance list, each hook passing straight
 * through.
 */
package com.lanmenia.app.ui.maintenance.fragments.repairs

import com.lanmenia.app.ui.maintenance.fragments.repairs.domain.viewmodel.RepairsViewModel
import com.lanmenia.app.ui.maintenance.list.MaintenanceListFragment

/** The repair costs, of every vehicle or of one, oldest first. */
open class RepairsFragment : MaintenanceListFragment(), RepairsViewViewModelInterface {

    /**
     * Built on first use, with this fragment handed in as its screen and carId taken from the base
     * class.
     */
    private val viewModel by lazy { createViewModel { RepairsViewModel(maintenanceService, loginManager, carId, this) } }

    override fun items() = viewModel.repairs()

    override fun loading() = viewModel.loading()

    override fun start() = viewModel.start()

    override fun search(phrase: String) = viewModel.onSearch(phrase)

    override fun refresh() = viewModel.onRefresh(false)
}
