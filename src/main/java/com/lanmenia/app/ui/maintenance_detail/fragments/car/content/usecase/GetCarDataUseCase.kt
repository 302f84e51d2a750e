/*
 * Use case that sends the getCarData request with the token, car id and language and returns the
 * ApiResponse that the base class's execute gives back.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.car.content.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model.MaintenanceDetailCarResponse

/** Loads a vehicle's maintenance card. */
class GetCarDataUseCase(private val maintenanceService: MaintenanceService) :
    UseCase<GetCarDataUseCase.Params, ApiResponse<MaintenanceDetailCarResponse>>() {

    override fun run(params: Params): ApiResponse<MaintenanceDetailCarResponse> =
        execute(maintenanceService.getCarData(params.token, params.carId, params.language))

    /**
     * token may be null and is passed on as is.
     */
    class Params(val token: String?, val carId: String, val language: String)
}
