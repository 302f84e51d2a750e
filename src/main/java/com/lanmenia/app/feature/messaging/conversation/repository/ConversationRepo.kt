package com.lanmenia.app.feature.messaging.conversation.repository

import android.arch.lifecycle.LiveData
import com.lanmenia.app.base.repository.BaseRepository
import com.lanmenia.app.base.repository.Response
import com.lanmenia.app.database.messaging.entity.Message
import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationResp
import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationRespMember
import java.util.concurrent.atomic.AtomicInteger

/** One conversation: reading, creating, its messages (kept on the device) and sending. */
abstract class ConversationRepo : BaseRepository {

    abstract suspend fun readConversation(key: String, conversationId: Int)

    abstract suspend fun getConversation(key: String, conversationId: Int): Response<ConversationResp>

    abstract suspend fun createConversation(
        key: String,
        workspaceId: Int?,
        members: List<ConversationRespMember>,
        message: String
    ): Response<List<ConversationResp>>

    abstract suspend fun getMessages(
        key: String,
        conversationId: Int,
        expectedListSize: Int,
        lastMessageId: Int?
    ): Response<ModelGetMessages>

    abstract suspend fun getMessagesUpdate(conversationId: Int, changedAfterMillis: Long, fromMessageId: Int, toMessageId: Int)

    abstract suspend fun sendMessage(key: String, conversationId: Int, userId: Int, text: String): Response<Any>

    /** The stored messages, newest first, and whether older ones may be fetched. */
    class ModelGetMessages(val data: LiveData<List<Message>>, val hasMore: Boolean)
}

/** Ids of messages that only this device keeps (failed sends): below zero, so they never meet the server's. */
internal object LocalIdGenerator {
    private val lastId = AtomicInteger(-(System.currentTimeMillis() / 1000).toInt())

    fun nextId() = lastId.decrementAndGet()
}
