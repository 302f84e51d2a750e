package com.lanmenia.app.ui.menu_behaviour.fragments.map.domain

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.MetricsResponse

/** The metrics that the behaviour score of a vehicle or driver counts ("car" or "driver"). */
class MetricUseCase(private val userService: UserService) :
    UseCase<MetricUseCase.Params, ApiResponse<MetricsResponse>>() {

    override fun run(params: Params): ApiResponse<MetricsResponse> =
        execute(userService.getBehaviorMetrics(params.userId, params.type, params.id))

    class Params(val userId: Int, val type: String, val id: Int)
}
