/*
 * Builds the routes report's view model for ViewModelProvider from the login manager, Retrofit
 * instance, view and error handler it was constructed with, so the view model can take constructor
 * arguments.
 */
package com.lanmenia.app.ui.reports_routes.domain.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.reports_routes.RoutesReportsContract
import retrofit2.Retrofit

class RoutesReportsViewModelFactory(
    private val loginManager: LoginManager,
    private val retrofit: Retrofit,
    private val view: RoutesReportsContract.View,
    private val apiErrorHandler: ApiErrorHandler
) : ViewModelProvider.Factory {

    /**
     * Returns a RoutesReportsViewModel whatever class is asked for, so this factory must only be
     * asked for that class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        RoutesReportsViewModel(loginManager, retrofit, view, apiErrorHandler) as T
}
