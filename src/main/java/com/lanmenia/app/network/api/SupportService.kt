/*
 * Sends a problem report as one form post.
 */
package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.settings_problem.model.ReportProblemResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface SupportService {

    /**
     * Besides subject and message, the app's package name, version name and version code go along,
     * all as strings.
     */
    @FormUrlEncoded
    @POST("support/report")
    fun sendProblemReport(
        @Field("key") key: String?,
        @Field("subject") subject: String,
        @Field("message") message: String,
        @Field("package") packageName: String,
        @Field("version") versionName: String,
        @Field("version_code") versionCode: String
    ): Call<ApiResponse<ReportProblemResponse>>
}
