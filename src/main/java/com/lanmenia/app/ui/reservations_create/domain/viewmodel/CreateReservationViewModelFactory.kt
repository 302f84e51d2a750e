/*
 * Builds the CreateReservationViewModel of the booking form, handing it the services, the login
 * manager, the error handler and the existingData field map.
 */
package com.lanmenia.app.ui.reservations_create.domain.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.network.api.UserService

class CreateReservationViewModelFactory(
    private val reservationService: ReservationService,
    private val userService: UserService,
    private val loginManager: LoginManager,
    private val existingData: LinkedHashMap<String, String>,
    private val apiErrorHandler: ApiErrorHandler
) : ViewModelProvider.Factory {

    /**
     * Any requested class gets a CreateReservationViewModel, and the unchecked cast does not check
     * modelClass.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        CreateReservationViewModel(reservationService, userService, loginManager, existingData, apiErrorHandler) as T
}
