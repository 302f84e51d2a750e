package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.login.domain.model.LoginResponse
import com.lanmenia.app.ui.login.domain.model.UserResponse
import com.lanmenia.app.ui.menu.domain.model.SetAndroidTokenResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.MetricsResponse
import com.lanmenia.app.ui.reset_password.domain.model.ResetPasswordResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UserService {

    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("email") email: String, @Field("password") password: String): Call<ApiResponse<LoginResponse>>

    @FormUrlEncoded
    @POST("user/reset_password")
    fun resetPassword(
        @Field("email") email: String,
        @Field("phone") phone: String,
        @Field("language") language: String
    ): Call<ApiResponse<ResetPasswordResponse>>

    @GET("user/get")
    fun getUser(@Query("key") key: String?): Call<ApiResponse<UserResponse>>

    @FormUrlEncoded
    @POST("user/set_android_token")
    fun setAndroidToken(
        @Field("key") key: String?,
        @Field("token") token: String?,
        @Field("app") app: String,
        @Field("language") language: String
    ): Call<ApiResponse<SetAndroidTokenResponse>>

    @GET("user/behavior_metrics")
    fun getBehaviorMetrics(
        @Query("user_id") userId: Int,
        @Query("type") type: String,
        @Query("id") id: Int
    ): Call<ApiResponse<MetricsResponse>>
}
