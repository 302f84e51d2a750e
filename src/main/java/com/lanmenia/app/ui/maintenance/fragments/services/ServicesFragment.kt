/*
 * Ties the services view model to the shared maintenance list and serves as its screen: a row tap
 * goes to the view model's click handler, which answers through setDone. Marking done is then a
 * chain of dialog, request and reload started from this fragment, with errors left to the shared
 * error handler.
 */
package com.lanmenia.app.ui.maintenance.fragments.services

import android.support.v7.app.AlertDialog
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.CallUseCase
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.maintenance.fragments.services.viewmodel.ServicesViewModel
import com.lanmenia.app.ui.maintenance.list.MaintenanceListFragment
import draugiemgroup.mapon.R

/** The service reminders, of every vehicle or of one; an open one can be marked done. */
open class ServicesFragment : MaintenanceListFragment(), ServicesContract.View {

    /**
     * This fragment is handed in as the view model's screen, so its setDone and getDimen are the
     * view model's way back.
     */
    private val viewModel by lazy { createViewModel { ServicesViewModel(maintenanceService, loginManager, carId, this) } }

    override fun items() = viewModel.services()

    override fun loading() = viewModel.loading()

    override fun start() = viewModel.start()

    override fun search(phrase: String) = viewModel.onSearch(phrase)

    override fun refresh() = viewModel.onRefresh(false)

    override fun onItemClick(id: String) = viewModel.itemClicks.onItemClick(id)

    /**
     * Turns a dimension resource into whole pixels for the view model.
     */
    override fun getDimen(dimen: Int): Int = resources.getDimensionPixelSize(dimen)

    /** Once the user confirms, an open service is marked done; the list and the overdue count load again. */
    override fun setDone(id: String, done: Boolean) {
        // Nothing happens once the fragment has no context.
        val context = context ?: return
        if (done) return
        AlertDialog.Builder(context)
            .setMessage(R.string.maintenance_mark_done)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> sendDone(id) }
            .show()
    }

    private fun sendDone(id: String) {
        // The token is read when the request is sent, not when the dialog opened.
        val call = maintenanceService.setServiceDone(loginManager.getToken(), id)
        UseCaseHandler.getInstance().execute(CallUseCase(), call, object : UseCase.UseCaseCallback<ApiResponse<Any>> {
            override fun onSuccess(response: ApiResponse<Any>) {
                // Success reloads the list, then asks the app updater for a check.
                viewModel.onRefresh(false)
                App.getInstance().getAppComponent().getAppUpdater().checkForUpdate(App.getInstance().getAppComponent().getRetrofit(), loginManager)
            }

            // A failure leaves the list as it was.
            override fun onError(t: Throwable) = apiErrorHandler.handleException(t)
        })
    }
}
