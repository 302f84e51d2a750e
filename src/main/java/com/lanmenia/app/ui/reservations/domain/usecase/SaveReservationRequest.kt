package com.lanmenia.app.ui.reservations.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reservations.domain.model.SaveReservationResponse

/** Creates the booking that the form's values describe, or changes it when they hold its "id". */
class SaveReservationRequest(private val service: ReservationService) :
    UseCase<SaveReservationRequest.Params, ApiResponse<SaveReservationResponse>>() {

    override fun run(params: Params): ApiResponse<SaveReservationResponse> = execute(service.save(params.token, params.params))

    class Params(val token: String?, val params: LinkedHashMap<String, String>)
}
