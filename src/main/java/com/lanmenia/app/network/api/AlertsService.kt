/*
 * Retrofit calls for alerts, each sent only when its Call is executed or enqueued. Here List is
 * the imported model class, not Kotlin's List, so saveAlert answers with that model.
 */
package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.add_notification.model.AlertInfo
import com.lanmenia.app.ui.add_notification.model.AlertTypesResponse
import com.lanmenia.app.ui.added_notifications.domain.model.AddedNotificationsResponse
import com.lanmenia.app.ui.added_notifications.domain.model.List
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The alerts the user has set up, and the kinds of alert there are. */
interface AlertsService {

    /**
     * A null key is left out of the query string, as Retrofit does for any null query value.
     */
    @GET("alerts/list")
    fun getAlerts(@Query("key") key: String?): Call<ApiResponse<AddedNotificationsResponse>>

    /**
     * Needs only the key.
     */
    @GET("alerts/types")
    fun getAlertTypes(@Query("key") key: String?): Call<ApiResponse<AlertTypesResponse>>

    /**
     * typeId is sent as type_id and selects the type whose info comes back.
     */
    @GET("alerts/info")
    fun getAlertInfo(@Query("key") key: String?, @Query("type_id") typeId: String): Call<ApiResponse<AlertInfo>>

    /** Creates the alert when id is null, else changes the alert with that id. */
    @FormUrlEncoded
    @POST("alerts/save")
    fun saveAlert(
        @Field("key") key: String?,
        @Field("id") id: Int?,
        @Field("type_id") typeId: String,
        @Field("msg") msg: String,
        @Field("all_cars") allCars: Int,
        @Field("cars") cars: String,
        @Field("speed") speed: String,
        @Field("duration") duration: String,
        @Field("email") email: Int,
        @Field("email_to") emailTo: String
    ): Call<ApiResponse<List>>
}
