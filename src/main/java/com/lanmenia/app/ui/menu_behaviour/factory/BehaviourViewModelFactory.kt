/*
 * Lets the view model provider build a behaviour view model with the services, login manager,
 * screen, error handler and application it needs. These cannot come through a no-argument
 * constructor.
 */
package com.lanmenia.app.ui.menu_behaviour.factory

import android.app.Application
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.BehaviourContract
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.viewmodel.BehaviourViewModel

class BehaviourViewModelFactory(
    private val driversService: DriversService,
    private val carService: CarService,
    private val loginManager: LoginManager,
    private val view: BehaviourContract.View,
    private val errorHandler: ApiErrorHandler,
    private val app: Application
) : ViewModelProvider.Factory {

    /**
     * Whatever class is asked for, a behaviour view model comes back, so ask this factory only for
     * that class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        BehaviourViewModel(driversService, carService, loginManager, view, errorHandler, app) as T
}
