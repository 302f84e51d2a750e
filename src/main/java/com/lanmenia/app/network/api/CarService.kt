package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconsResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.CarListResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface CarService {

    @GET("car/list")
    fun getCars(@Query("key") key: String?): Call<ApiResponse<CarListResponse>>

    @GET("beacon/list")
    fun getBeacons(@Query("key") key: String?): Call<ApiResponse<BeaconsResponse>>
}
