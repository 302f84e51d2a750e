/*
 * Fetches one vehicle's behaviour events. run passes the token, user id, entity id, and period
 * start and end to the car service. It returns the reply as the base class's execute gives it.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.map.domain

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.BehaviorEventsRequestValues
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.BehaviorEventsResponse

/** One vehicle's routes and behaviour events in a period. */
class CarBehaviorEventsUseCase(private val carService: CarService) :
    UseCase<BehaviorEventsRequestValues, ApiResponse<BehaviorEventsResponse>>() {

    override fun run(params: BehaviorEventsRequestValues): ApiResponse<BehaviorEventsResponse> =
        execute(carService.getBehaviorEvents(params.token, params.userId, params.entityId, params.start, params.end))
}
