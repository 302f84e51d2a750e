/*
 * Reading the groups is a GET; changing one is a form post that answers with the AlertGroup
 * database model.
 */
package com.lanmenia.app.network.api

import com.lanmenia.app.database.model.AlertGroup
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.notifications.notification_settings.model.AlertGroupsResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The user's alert groups, whose notifications can be turned off. */
interface NotificationService {

    /**
     * Needs only the key.
     */
    @GET("notifications/groups")
    fun getAlertGroups(@Query("key") key: String?): Call<ApiResponse<AlertGroupsResponse>>

    /**
     * muted is sent as an Int form field next to group_id and key.
     */
    @FormUrlEncoded
    @POST("notifications/set_group")
    fun setAlertGroup(
        @Field("key") key: String?,
        @Field("group_id") groupId: String,
        @Field("muted") muted: Int
    ): Call<ApiResponse<AlertGroup>>
}
