package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.CarListResponse
import com.lanmenia.app.ui.menu_fuel.domain.model.FuelTanksSummaryResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface CarService {

    @GET("car/list")
    fun getCars(@Query("key") key: String?): Call<ApiResponse<CarListResponse>>

    @GET("fuel/tanks_summary")
    fun getFuelTanksSummary(@Query("key") key: String?, @Query("from") from: String, @Query("till") till: String):
        Call<ApiResponse<FuelTanksSummaryResponse>>
}
