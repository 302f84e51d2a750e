/*
 * Fetches one booking by id as a use case; the response pairs the booking with its vehicle's home
 * object, and either may be null.
 */
package com.lanmenia.app.ui.reservations.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reservations.domain.model.ReservationMapResponse

/** Loads one booking with its vehicle's home object. */
class GetReservationRequest(private val service: ReservationService) :
    UseCase<GetReservationRequest.Params, ApiResponse<ReservationMapResponse>>() {

    /**
     * The token is sent as given, even when it is null.
     */
    override fun run(params: Params): ApiResponse<ReservationMapResponse> = execute(service.get(params.token, params.reservationId))

    class Params(val token: String?, val reservationId: Int)
}
