/*
 * Builds the ReservationsViewModel of the bookings screen from the login manager, booking service,
 * application and error handler it was given.
 */
package com.lanmenia.app.ui.reservations.domain.viewmodel

import android.app.Application
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.ReservationService

class ReservationsViewModelFactory(
    private val loginManager: LoginManager,
    private val reservationService: ReservationService,
    private val application: Application,
    private val apiErrorHandler: ApiErrorHandler
) : ViewModelProvider.Factory {

    /**
     * Every requested class gets a new ReservationsViewModel, and the cast is unchecked, so
     * modelClass is not compared.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ReservationsViewModel(loginManager, reservationService, application, apiErrorHandler) as T
}
