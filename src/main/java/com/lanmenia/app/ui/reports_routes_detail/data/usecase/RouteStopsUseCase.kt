/*
 * Wraps one paged request for a vehicle's stops between two times as a use case, run through the
 * shared use case base.
 */
package com.lanmenia.app.ui.reports_routes_detail.data.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.ReportsService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reports_routes_detail.domain.model.RouteStopsResponse

/** One page of a vehicle's stops in the period. */
class RouteStopsUseCase(private val reportsService: ReportsService) :
    UseCase<RouteStopsUseCase.RequestValues, ApiResponse<RouteStopsResponse>>() {

    /**
     * Passes the request's fields to the reports service in this order and returns the call's
     * result through the base class's execute.
     */
    override fun run(params: RequestValues): ApiResponse<RouteStopsResponse> =
        execute(reportsService.getRouteStops(params.apiKey, params.carId, params.start, params.end, params.page))

    /**
     * start and end are already formatted strings; the detail view model asks for page 0 first.
     */
    class RequestValues(val apiKey: String?, val carId: String, val start: String, val end: String, val page: Int)
}
