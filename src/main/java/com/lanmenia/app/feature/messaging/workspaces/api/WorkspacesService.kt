/*
 * Retrofit GET for the workspaces list, with the key sent as a query parameter.
 */
package com.lanmenia.app.feature.messaging.workspaces.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface WorkspacesService {

    @GET("messaging/workspaces")
    suspend fun getWorkspaces(@Query("key") key: String): Response<WorkspacesResponse>
}
