/*
 * Builds CarViewModel with its service, login manager, car id, marker icon generator, view
 * interface and error handler, since the default provider can build only view models without
 * constructor arguments.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.ui.maintenance_detail.fragments.car.ViewInterface
import com.lanmenia.app.utils.MarkerIconGenerator

class CarViewModelFactory(
    private val maintenanceService: MaintenanceService,
    private val loginManager: LoginManager,
    private val carId: String,
    private val markerIconGenerator: MarkerIconGenerator,
    private val viewInterface: ViewInterface,
    private val apiErrorHandler: ApiErrorHandler
) : ViewModelProvider.Factory {

    /**
     * Returns a CarViewModel whatever class is asked for, so callers must request CarViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        CarViewModel(maintenanceService, loginManager, carId, markerIconGenerator, viewInterface, apiErrorHandler) as T
}
