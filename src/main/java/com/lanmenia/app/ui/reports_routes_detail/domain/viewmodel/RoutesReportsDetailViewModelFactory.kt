/*
 * Builds the stops detail view model for ViewModelProvider, passing on the period's start and end,
 * the vehicle detail, the view, and the login manager, Retrofit instance and error handler it was
 * constructed with.
 */
package com.lanmenia.app.ui.reports_routes_detail.domain.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.reports_routes_detail.RoutesReportsDetailContract
import retrofit2.Retrofit
import java.util.Calendar

class RoutesReportsDetailViewModelFactory(
    private val loginManager: LoginManager,
    private val retrofit: Retrofit,
    private val start: Calendar,
    private val end: Calendar,
    private val detail: Detail,
    private val view: RoutesReportsDetailContract.View,
    private val apiErrorHandler: ApiErrorHandler
) : ViewModelProvider.Factory {

    /**
     * Returns a RoutesReportsDetailViewModel whatever class is asked for, so this factory must
     * only be asked for that class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        RoutesReportsDetailViewModel(loginManager, retrofit, start, end, detail, view, apiErrorHandler) as T
}
