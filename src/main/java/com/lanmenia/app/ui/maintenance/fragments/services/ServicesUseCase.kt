package com.lanmenia.app.ui.maintenance.fragments.services

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.maintenance.fragments.services.model.ServicesResponse

/** Loads the service reminders of one car, or of every car when carId is null. */
class ServicesUseCase(private val maintenanceService: MaintenanceService) :
    UseCase<ServicesUseCase.ServicesUseCaseParams, ApiResponse<ServicesResponse>>() {

    override fun run(params: ServicesUseCaseParams): ApiResponse<ServicesResponse> =
        execute(maintenanceService.getServices(params.apiKey, params.carId, params.language))

    class ServicesUseCaseParams(val apiKey: String?, val carId: String?, val language: String)
}
