/*
 * Use case that uploads one multipart part for a car through sendFile, with the token, and returns
 * the ApiResponse from the base class's execute.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.car.content.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model.SendFileResponse
import okhttp3.MultipartBody

/** Uploads a vehicle's photo. */
class SendFileUseCase(private val maintenanceService: MaintenanceService) :
    UseCase<SendFileUseCase.Params, ApiResponse<SendFileResponse>>() {

    override fun run(params: Params): ApiResponse<SendFileResponse> =
        execute(maintenanceService.sendFile(params.token, params.carId, params.part))

    /**
     * token may be null and is passed on as is; part carries the file.
     */
    class Params(val token: String?, val carId: String, val part: MultipartBody.Part)
}
