package com.lanmenia.app.feature.messaging.conversations.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface ConversationsService {

    /** A null workspaceId gives the conversations of every workspace. */
    @GET("messaging/conversations")
    suspend fun getConversations(@Query("key") key: String, @Query("workspace_id") workspaceId: Int?): Response<ConversationsResponse>
}
