/*
 * Fetches the vehicles' behaviour ranking. run hands the session token, period start and end, and
 * language from the request values to the car service. It returns the reply as the base class's
 * execute gives it.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.behavior.core.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.GetBehaviorRequestValues

/** The vehicles' behaviour ranking of a period. */
class CarBehaviourUseCase(private val carService: CarService) :
    UseCase<GetBehaviorRequestValues, ApiResponse<BehaviourResponse>>() {

    override fun run(params: GetBehaviorRequestValues): ApiResponse<BehaviourResponse> =
        execute(carService.getBehavior(params.sessionToken, params.start, params.end, params.language))
}
