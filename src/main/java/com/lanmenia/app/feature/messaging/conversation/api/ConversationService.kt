/*
 * Retrofit endpoints for one conversation, each sending the key as a query parameter and answering
 * with a ConversationResponse. The two POSTs are form-encoded, and each payload map's entries
 * become form fields. get sends the conversation id as a query parameter instead.
 */
package com.lanmenia.app.feature.messaging.conversation.api

import com.lanmenia.app.feature.messaging.conversation.api.model.request.ConversationCreatePayload
import com.lanmenia.app.feature.messaging.conversation.api.model.request.ConversationsReadPayload
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ConversationService {

    @FormUrlEncoded
    @POST("messaging/conversation/read")
    suspend fun readConversation(@Query("key") key: String, @FieldMap payload: ConversationsReadPayload): Response<ConversationResponse>

    @GET("messaging/conversation/get")
    suspend fun getConversation(@Query("key") key: String, @Query("conversation_id") conversationId: Int): Response<ConversationResponse>

    /**
     * The payload carries the optional workspace id, the comma-separated member ids and the first
     * message.
     */
    @FormUrlEncoded
    @POST("messaging/conversation/create")
    suspend fun createConversation(@Query("key") key: String, @FieldMap payload: ConversationCreatePayload): Response<ConversationResponse>
}
