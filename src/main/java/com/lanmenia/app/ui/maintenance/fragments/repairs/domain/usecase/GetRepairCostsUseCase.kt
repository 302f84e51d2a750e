/*
 * run passes the key, user id and car id of its params to getRepairCosts and hands that call to
 * execute.
 */
package com.lanmenia.app.ui.maintenance.fragments.repairs.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.maintenance.fragments.repairs.domain.model.RepairCostsResponse

/** Loads the repair costs of one car, or of every car when carId is null. */
class GetRepairCostsUseCase(private val maintenanceService: MaintenanceService) :
    UseCase<GetRepairCostsUseCase.RepairCostsParams, ApiResponse<RepairCostsResponse>>() {

    override fun run(params: RepairCostsParams): ApiResponse<RepairCostsResponse> =
        execute(maintenanceService.getRepairCosts(params.apiKey, params.userId, params.carId))

    /**
     * apiKey may be null and is passed on unchanged.
     */
    class RepairCostsParams(val apiKey: String?, val userId: Int, val carId: String?)
}
