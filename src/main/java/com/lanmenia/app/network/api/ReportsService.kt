/*
 * Both calls are GETs with every argument in the query string; nothing goes out until the Call is
 * executed or enqueued.
 */
package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reports_routes.domain.model.ReportsRoutesResponse
import com.lanmenia.app.ui.reports_routes_detail.domain.model.RouteStopsResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** Reports; dates are "yyyy-MM-dd HH:mm:ss". */
interface ReportsService {

    /**
     * Takes no car_id, unlike getRouteStops; from and till are formatted strings, not the epoch
     * seconds that CarService.getRoutes uses.
     */
    @GET("report/routes")
    fun getRoutes(@Query("key") key: String?, @Query("from") from: String, @Query("till") till: String):
        Call<ApiResponse<ReportsRoutesResponse>>

    /** One vehicle's stops in the period, a page (from 0) at a time. */
    @GET("report/route_stops")
    fun getRouteStops(
        @Query("key") key: String?,
        @Query("car_id") carId: String,
        @Query("from") from: String,
        @Query("till") till: String,
        @Query("page") page: Int
    ): Call<ApiResponse<RouteStopsResponse>>
}
