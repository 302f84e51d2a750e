/*
 * The list of conversations the fragment shows is fetched through this class; MessagingModule
 * builds it as ConversationsRepoImpl over ConversationsService.
 */
package com.lanmenia.app.feature.messaging.conversations.repository

import com.lanmenia.app.base.repository.BaseRepository
import com.lanmenia.app.base.repository.Response
import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationResp

/** The user's conversations in a workspace. */
abstract class ConversationsRepo : BaseRepository {
    /**
     * workspaceId is null when the caller has no workspace selected.
     */
    abstract suspend fun getConversations(key: String, workspaceId: Int?): Response<List<ConversationResp>>
}
