/*
 * run hands the getFleet call for this token and user id to the base class's execute.
 */
package com.lanmenia.app.ui.maintenance.fragments.fleet.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.maintenance.fragments.fleet.domain.model.FleetResponse

/** Loads the maintenance fleet list. */
class FleetUseCase(private val maintenanceService: MaintenanceService) : UseCase<FleetUseCase.Params, ApiResponse<FleetResponse>>() {

    override fun run(params: Params): ApiResponse<FleetResponse> = execute(maintenanceService.getFleet(params.token, params.userId))

    /**
     * A null token is passed on as it is.
     */
    class Params(val token: String?, val userId: Int)
}
