package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu.domain.model.Overdue
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface MaintenanceService {

    @GET("maintenance/overdue")
    fun getOverdue(@Query("key") key: String?): Call<ApiResponse<Overdue>>
}
