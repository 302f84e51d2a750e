/*
 * run passes the token, params.driverId, the period bounds and the language to
 * CarService.getBehaviorDetail. It then hands that call to the base UseCase's execute, whose
 * result it returns.
 */
package com.lanmenia.app.ui.behavior_detail.components.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.domain.model.BehaviorDetailRequestValues
import com.lanmenia.app.ui.behavior_detail.domain.model.BehaviorDetailResponse

/** One vehicle's behaviour in a period. */
class BehaviorDetailCarUseCase(private val carService: CarService) :
    UseCase<BehaviorDetailRequestValues, ApiResponse<BehaviorDetailResponse>>() {

    override fun run(params: BehaviorDetailRequestValues): ApiResponse<BehaviorDetailResponse> =
        execute(carService.getBehaviorDetail(params.token, params.driverId, params.start, params.end, params.language))
}
