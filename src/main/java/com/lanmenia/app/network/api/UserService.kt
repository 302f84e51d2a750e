/*
 * Declares the user endpoints of the REST API for Retrofit. Each method builds a Call that does
 * nothing until the caller executes or enqueues it, and its body is parsed into an ApiResponse
 * that holds either the typed data or an error code. POST methods send form-encoded fields, and
 * GET methods send query parameters. Most methods pass the session key as "key". login,
 * resetPassword and getBehaviorMetrics send no key, and the last of these names the user by
 * user_id instead.
 */
package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.login.domain.model.LoginResponse
import com.lanmenia.app.ui.login.domain.model.UserResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.ChangeCarGroupSettingResponse
import com.lanmenia.app.ui.settings_groups.model.CarGroupsResponse
import com.lanmenia.app.ui.settings_live_map.model.MapSettingResponse
import com.lanmenia.app.ui.menu.domain.model.SetAndroidTokenResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.MetricsResponse
import com.lanmenia.app.ui.notifications.menu.domain.holder.SetAlertsReadResponse
import com.lanmenia.app.ui.reset_password.domain.model.ResetPasswordResponse
import com.lanmenia.app.ui.reservations_create.domain.model.UserListingResponse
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

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null key sends the request
     * with no key at all.
     */
    @GET("user/get")
    fun getUser(@Query("key") key: String?): Call<ApiResponse<UserResponse>>

    /**
     * Null key or token fields are left out of the form body rather than sent empty.
     */
    @FormUrlEncoded
    @POST("user/set_android_token")
    fun setAndroidToken(
        @Field("key") key: String?,
        @Field("token") token: String?,
        @Field("app") app: String,
        @Field("language") language: String
    ): Call<ApiResponse<SetAndroidTokenResponse>>

    /** The company's users whose name holds the search text (all of them for an empty one). */
    @GET("user/list")
    fun userListing(@Query("key") key: String?, @Query("search") search: String): Call<ApiResponse<UserListingResponse>>
    /**
     * All three query parameters are non-null, so each one is always in the URL.
     */
    @GET("user/behavior_metrics")
    fun getBehaviorMetrics(
        @Query("user_id") userId: Int,
        @Query("type") type: String,
        @Query("id") id: Int
    ): Call<ApiResponse<MetricsResponse>>

    /** Marks the car's alerts read for the user. */
    @FormUrlEncoded
    @POST("user/set_alerts_read")
    fun setAlertsRead(@Field("key") key: String?, @Field("car_id") carId: String): Call<ApiResponse<SetAlertsReadResponse>>

    /**
     * The reply's data is typed Any, so it carries no typed payload, and callers look only at
     * whether error is set.
     */
    @FormUrlEncoded
    @POST("user/logout")
    fun logout(@Field("key") key: String?): Call<ApiResponse<Any>>

    @GET("user/groups")
    fun getGroups(@Query("key") key: String?): Call<ApiResponse<CarGroupsResponse>>

    @FormUrlEncoded
    @POST("user/set_group_setting")
    fun setGroupSetting(
        @Field("key") key: String?,
        @Field("group_id") groupId: Int,
        @Field("type") type: String,
        @Field("status") status: Int
    ): Call<ApiResponse<ChangeCarGroupSettingResponse>>

    @FormUrlEncoded
    @POST("user/set_map_setting")
    fun setMapSetting(
        @Field("key") key: String?,
        @Field("setting") setting: String,
        @Field("value") value: String
    ): Call<ApiResponse<MapSettingResponse>>

    @FormUrlEncoded
    @POST("user/set_language")
    fun setLanguage(@Field("key") key: String?, @Field("language") language: String): Call<ApiResponse<Any>>
}
