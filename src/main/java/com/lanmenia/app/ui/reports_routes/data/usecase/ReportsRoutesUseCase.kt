/*
 * Requests the routes report for one key and period from ReportsService and returns what the base
 * UseCase's execute makes of that call.
 */
package com.lanmenia.app.ui.reports_routes.data.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.ReportsService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reports_routes.domain.model.ReportsRoutesResponse

/** The routes report: one row per vehicle for the period. */
class ReportsRoutesUseCase(private val reportsService: ReportsService) :
    UseCase<ReportsRoutesUseCase.RequestValues, ApiResponse<ReportsRoutesResponse>>() {

    override fun run(params: RequestValues): ApiResponse<ReportsRoutesResponse> =
        execute(reportsService.getRoutes(params.apiKey, params.start, params.end))

    /**
     * apiKey may be null; start and end go to the service unchanged as strings.
     */
    class RequestValues(val apiKey: String?, val start: String, val end: String)
}
