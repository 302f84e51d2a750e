/*
 * Fetches the drivers' behaviour ranking. run passes the session token, period start and end, and
 * language from the request values to the drivers service. It returns the reply as the base
 * class's execute gives it.
 */
package com.lanmenia.app.ui.menu_behaviour.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.GetBehaviorRequestValues

/** The drivers' behaviour ranking of a period. */
class DriversBehaviourUseCase(private val driversService: DriversService) :
    UseCase<GetBehaviorRequestValues, ApiResponse<BehaviourResponse>>() {

    override fun run(params: GetBehaviorRequestValues): ApiResponse<BehaviourResponse> =
        execute(driversService.getBehavior(params.sessionToken, params.start, params.end, params.language))
}
