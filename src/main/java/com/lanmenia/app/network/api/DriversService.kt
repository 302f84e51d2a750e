/*
 * The driver/ counterparts of CarService's behaviour calls, with the same parameters and response
 * types, plus the driver list.
 */
package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.domain.model.BehaviorDetailResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.BehaviorEventsResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.DriversResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** The company's drivers and their driving behaviour; dates are "yyyy-MM-dd HH:mm:ss". */
interface DriversService {

    /**
     * Takes only the key.
     */
    @GET("driver/list")
    fun getDrivers(@Query("key") key: String?): Call<ApiResponse<DriversResponse>>

    /**
     * No id, only the period and the language.
     */
    @GET("driver/behavior")
    fun getBehavior(
        @Query("key") key: String?,
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("language") language: String
    ): Call<ApiResponse<BehaviourResponse>>

    /**
     * One driver's detail; id is an Int, unlike getBehaviorEvents, where it is a String.
     */
    @GET("driver/behavior_detail")
    fun getBehaviorDetail(
        @Query("key") key: String?,
        @Query("id") id: Int,
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("language") language: String
    ): Call<ApiResponse<BehaviorDetailResponse>>

    /**
     * Adds user_id to the id and the period; no language.
     */
    @GET("driver/behavior_events")
    fun getBehaviorEvents(
        @Query("key") key: String?,
        @Query("user_id") userId: Int,
        @Query("id") id: String,
        @Query("start") start: String,
        @Query("end") end: String
    ): Call<ApiResponse<BehaviorEventsResponse>>
}
