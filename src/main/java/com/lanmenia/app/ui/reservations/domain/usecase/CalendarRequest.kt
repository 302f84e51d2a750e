/*
 * Wraps the calendar request as a use case: the token and the period's start and end strings go to
 * the reservation service, and the result comes back through the base class's execute.
 */
package com.lanmenia.app.ui.reservations.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reservations.domain.model.CalendarResponse

/** Loads the vehicles and their bookings of one period. */
class CalendarRequest(private val service: ReservationService) : UseCase<CalendarRequest.Params, ApiResponse<CalendarResponse>>() {

    override fun run(params: Params): ApiResponse<CalendarResponse> = execute(service.calendar(params.token, params.start, params.end))

    class Params(val token: String?, val start: String, val end: String)
}
