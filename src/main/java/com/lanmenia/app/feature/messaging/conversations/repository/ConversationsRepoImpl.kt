/*
 * Fetches conversations for a key and optional workspace id, and turns the outcome into a Response
 * that carries either the list or an ApiError. safeApiResult runs the service call. Its error wins
 * first, and then the body's status string decides between the data and a generic ResourceError.
 */
package com.lanmenia.app.feature.messaging.conversations.repository

import com.lanmenia.app.base.network.ApiError
import com.lanmenia.app.base.repository.Response
import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationResp
import com.lanmenia.app.feature.messaging.conversations.api.ConversationsService

class ConversationsRepoImpl(private val apiService: ConversationsService) : ConversationsRepo(){

    override suspend fun getConversations(key: String, workspaceId: Int?): Response<List<ConversationResp>> {
        val callResult = safeApiResult(
            call = { apiService.getConversations(key, workspaceId) }
        )

        if (callResult.error != null) {
            // The error from safeApiResult is passed on unchanged, so call failures keep their own
            // ApiError rather than becoming ResourceError.
            return Response(null, callResult.error)
        }

        // A null body falls through to the final ResourceError.
        val convResponse = callResult.value
        convResponse?.let {
            // The match is exact and case-sensitive: "Success" or "error" both end in
            // ResourceError with no data.
            return when (it.status) {
                "success" -> {
                    Response(convResponse.data, null)
                }

                else -> {
                    Response(null, ApiError.ResourceError())
                }
            }
        }

        return Response(null, ApiError.ResourceError())
    }
}
