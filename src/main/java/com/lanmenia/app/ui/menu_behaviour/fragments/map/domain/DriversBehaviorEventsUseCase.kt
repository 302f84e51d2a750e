/*
 * Fetches one period's behaviour events from DriversService and returns the ApiResponse that the
 * base UseCase's execute makes of that call.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.map.domain

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.BehaviorEventsRequestValues
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.BehaviorEventsResponse

/** One driver's routes and behaviour events in a period. */
class DriversBehaviorEventsUseCase(private val driversService: DriversService) :
    UseCase<BehaviorEventsRequestValues, ApiResponse<BehaviorEventsResponse>>() {

    /**
     * The service takes token first, then userId, entityId, start and end, which differs from the
     * order BehaviorEventsRequestValues declares them in.
     */
    override fun run(params: BehaviorEventsRequestValues): ApiResponse<BehaviorEventsResponse> =
        execute(driversService.getBehaviorEvents(params.token, params.userId, params.entityId, params.start, params.end))
}
