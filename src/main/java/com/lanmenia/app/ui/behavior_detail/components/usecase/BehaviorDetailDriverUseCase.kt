/*
 * run passes the token, params.driverId, the period bounds and the language to
 * DriversService.getBehaviorDetail. It then hands that call to the base UseCase's execute, whose
 * result it returns.
 */
package com.lanmenia.app.ui.behavior_detail.components.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.domain.model.BehaviorDetailRequestValues
import com.lanmenia.app.ui.behavior_detail.domain.model.BehaviorDetailResponse

/** One driver's behaviour in a period. */
class BehaviorDetailDriverUseCase(private val driversService: DriversService) :
    UseCase<BehaviorDetailRequestValues, ApiResponse<BehaviorDetailResponse>>() {

    override fun run(params: BehaviorDetailRequestValues): ApiResponse<BehaviorDetailResponse> =
        execute(driversService.getBehaviorDetail(params.token, params.driverId, params.start, params.end, params.language))
}
