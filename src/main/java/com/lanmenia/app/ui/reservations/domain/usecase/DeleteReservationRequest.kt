/*
 * Deletes one booking by id through the reservation service, as a use case; the response carries
 * only a nullable deleted flag.
 */
package com.lanmenia.app.ui.reservations.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reservations.domain.model.DeleteReservationResponse

class DeleteReservationRequest(private val service: ReservationService) :
    UseCase<DeleteReservationRequest.Params, ApiResponse<DeleteReservationResponse>>() {

    override fun run(params: Params): ApiResponse<DeleteReservationResponse> = execute(service.delete(params.token, params.reservationId))

    class Params(val token: String?, val reservationId: Int)
}
