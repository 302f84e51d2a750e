/*
 * Builds a BehaviorMapViewModel for a ViewModelProvider, passing on the view, session, Retrofit,
 * error handler and marker icon generator that the factory was given.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.map.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.menu_behaviour.fragments.map.BehaviorMapContractView
import com.lanmenia.app.utils.MarkerIconGenerator
import retrofit2.Retrofit

class BehaviorMapViewModelFactory(
    private val view: BehaviorMapContractView,
    private val loginManager: LoginManager,
    private val retrofit: Retrofit,
    private val apiErrorHandler: ApiErrorHandler,
    private val iconGenerator: MarkerIconGenerator
) : ViewModelProvider.Factory {

    /**
     * modelClass is ignored, so every request gets a BehaviorMapViewModel; asking this factory for
     * any other class fails at the caller's cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        BehaviorMapViewModel(view, loginManager, retrofit, apiErrorHandler, iconGenerator) as T
}
