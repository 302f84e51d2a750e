package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.domain.model.BehaviorDetailResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.BehaviorEventsResponse
import com.lanmenia.app.ui.car_detail.domain.model.FavouriteResponse
import com.lanmenia.app.ui.car_detail.fragments.routes.domain.models.RoutesResponse
import com.lanmenia.app.ui.car_detail.tabs.alerts.AlertsResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.CarListResponse
import com.lanmenia.app.ui.menu_fuel.domain.model.FuelTanksSummaryResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CarService {

    @GET("car/list")
    fun getCars(@Query("key") key: String?): Call<ApiResponse<CarListResponse>>

    @GET("car/behavior")
    fun getBehavior(
        @Query("key") key: String?,
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("language") language: String
    ): Call<ApiResponse<BehaviourResponse>>

    @GET("car/behavior_detail")
    fun getBehaviorDetail(
        @Query("key") key: String?,
        @Query("id") id: Int,
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("language") language: String
    ): Call<ApiResponse<BehaviorDetailResponse>>

    @GET("car/behavior_events")
    fun getBehaviorEvents(
        @Query("key") key: String?,
        @Query("user_id") userId: Int,
        @Query("id") id: String,
        @Query("start") start: String,
        @Query("end") end: String
    ): Call<ApiResponse<BehaviorEventsResponse>>

    @FormUrlEncoded
    @POST("car/set_favorite")
    fun setFavorite(@Field("key") key: String?, @Field("car_id") carId: String, @Field("favorite") favorite: Int): Call<ApiResponse<FavouriteResponse>>

    /** The car's routes and the stops between them in from..till (epoch seconds). */
    @GET("car/routes")
    fun getRoutes(@Query("key") key: String?, @Query("car_id") carId: String, @Query("from") from: Long, @Query("till") till: Long): Call<ApiResponse<RoutesResponse>>

    /** A page of the car's alerts, newest first. */
    @GET("car/alerts")
    fun getAlerts(@Query("key") key: String?, @Query("car_id") carId: String, @Query("offset") offset: Int, @Query("limit") limit: Int): Call<ApiResponse<AlertsResponse>>
    @GET("fuel/tanks_summary")
    fun getFuelTanksSummary(@Query("key") key: String?, @Query("from") from: String, @Query("till") till: String):
        Call<ApiResponse<FuelTanksSummaryResponse>>
}
