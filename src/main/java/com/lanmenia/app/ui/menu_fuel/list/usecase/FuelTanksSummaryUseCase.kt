package com.lanmenia.app.ui.menu_fuel.list.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_fuel.domain.model.FuelTanksSummaryResponse

/**
 * Fetches the fuel changes of the user's vehicles between start and end (yyyy-MM-dd HH:mm:ss in
 * the user's time zone).
 */
class FuelTanksSummaryUseCase(private val carService: CarService) :
    UseCase<FuelTanksSummaryUseCase.FuelTanksSummaryParams, ApiResponse<FuelTanksSummaryResponse>>() {

    override fun run(params: FuelTanksSummaryParams): ApiResponse<FuelTanksSummaryResponse> =
        execute(carService.getFuelTanksSummary(params.apiKey, params.start, params.end))

    class FuelTanksSummaryParams(val apiKey: String, val start: String, val end: String)
}
