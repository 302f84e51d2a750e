/*
 * Hands its four constructor arguments to a new FuelViewModel whenever a ViewModelProvider asks
 * for a model.
 */
package com.lanmenia.app.ui.menu_fuel.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService

/** Makes the fuel summary's FuelViewModel with the session, the car service and the app. */
class FuelViewModelFactory(
    private val loginManager: LoginManager,
    private val carService: CarService,
    private val app: App,
    private val apiErrorHandler: ApiErrorHandler
) : ViewModelProvider.Factory {

    /**
     * modelClass is ignored, so every request gets a FuelViewModel; use this factory for that type
     * only.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        FuelViewModel(loginManager, carService, app, apiErrorHandler) as T
}
