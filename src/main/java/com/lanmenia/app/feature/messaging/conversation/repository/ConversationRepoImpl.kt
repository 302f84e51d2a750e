/*
 * Implements the conversation repository by pairing HTTP calls on ConversationService with socket
 * requests sent through ApiRequestHandler, and keeps the message rows in MessageDao in step with
 * both. HTTP results come back through safeApiResult and are turned into Response values by
 * checking the reply's state string. Each socket request gets the same three adapters plus an
 * error and a success listener. The suspending socket methods bridge those callbacks with
 * suspendCoroutine, so the caller resumes only when a listener calls resume. Fetched or sent
 * messages are written to the DAO through storeMessages, and getMessages returns the DAO's
 * LiveData, so observers see rows as they are inserted or deleted.
 */
package com.lanmenia.app.feature.messaging.conversation.repository

import android.arch.lifecycle.LiveData
import com.lanmenia.app.base.network.ApiError
import com.lanmenia.app.base.repository.Response
import com.lanmenia.app.database.messaging.dao.MessageDao
import com.lanmenia.app.database.messaging.entity.Message
import com.lanmenia.app.database.messaging.entity.MessageMapper
import com.lanmenia.app.feature.messaging.conversation.api.ConversationService
import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationResp
import com.lanmenia.app.feature.messaging.conversation.api.model.ConversationRespMember
import com.lanmenia.app.feature.messaging.conversation.api.model.request.ConversationCreatePayload
import com.lanmenia.app.feature.messaging.conversation.api.model.request.ConversationsReadPayload
import com.lanmenia.app.socket.ApiRequestHandler
import com.lanmenia.app.socket.api.messaging.messages.MessagesGetArray
import com.lanmenia.app.socket.api.messaging.messages.MessagesGetArrayChanged
import com.lanmenia.app.socket.api.messaging.messages.Send
import com.lanmenia.app.socket.api.messaging.messages.adapter.MessagesRequestAdapter
import com.lanmenia.app.socket.api.messaging.messages.struct.MessagesGetArrayChangedRe
import com.lanmenia.app.socket.api.messaging.messages.struct.MessagesGetArrayRe
import com.lanmenia.app.socket.api.messaging.messages.struct.MessagesItem
import com.lanmenia.app.socket.api.messaging.messages.struct.SendRe
import com.lanmenia.app.socket.core.callback.ApiCallbacks
import com.lanmenia.app.socket.core.callback.ApiError as SocketApiError
import com.lanmenia.app.socket.core.request.adapter.SocketRequestAdapter
import com.lanmenia.app.socket.core.response.adapter.SocketResponseAdapter
import com.lanmenia.app.utils.DateUtil
import draugiemgroup.mapon.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import logging.log.Logger
import java.util.Calendar
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * messageDao is shared by the HTTP and socket paths: both write to it, and lost connections or
 * timeouts delete a conversation's rows from it.
 */
class ConversationRepoImpl(
    private val apiService: ConversationService,
    private val apiRequestHandler: ApiRequestHandler,
    private val messageDao: MessageDao
) : ConversationRepo() {

    /**
     * Marks the conversation as read on the server; the reply's state does not change what happens
     * here.
     */
    override suspend fun readConversation(key: String, conversationId: Int) {
        val payload = ConversationsReadPayload(conversationId.toString())
        val result = safeApiResult { apiService.readConversation(key, payload) }
        // Only a timeout clears the cached messages of this conversation; other error types leave
        // the stored rows untouched.
        if (result.error != null && result.error is ApiError.TimeoutError) {
            messageDao.deleteMessages(conversationId)
        }
        result.value?.let { response ->
            when (response.state) {
                "success" -> {}// do nothing
                "failed" -> {}// do nothing
            }
        }
    }

    /**
     * Returns the conversation only when the reply's state is "success"; an error from
     * safeApiResult is passed through unchanged.
     */
    override suspend fun getConversation(key: String, conversationId: Int): Response<ConversationResp> {
        val result = safeApiResult { apiService.getConversation(key, conversationId) }
        if (result.error != null) {
            if (result.error is ApiError.TimeoutError) {
                messageDao.deleteMessages(conversationId)
            }
            return Response(null, result.error)
        }
        // For "failed" the server's message is carried in a ResourceError with the
        // get-conversation string; any other state, for example "pending", maps to a default
        // ResourceError.
        result.value?.let { data ->
            return when (data.state) {
                "success" -> Response(data = data.conversation, error = null)
                "failed" -> Response(null, ApiError.ResourceError(R.string.error_conversation_get, data.message))
                else -> Response(null, ApiError.ResourceError())
            }
        }
        // Reached when safeApiResult yields neither an error nor a value.
        return Response(null, ApiError.ResourceError())
    }

    /**
     * Same state handling as getConversation, but a timeout does not touch the cache and the
     * "failed" case does not forward the server's message.
     */
    override suspend fun createConversation(
        key: String,
        workspaceId: Int?,
        members: List<ConversationRespMember>,
        message: String
    ): Response<List<ConversationResp>> {
        // workspaceId may be null and is handed to the payload factory as is.
        val payload = ConversationCreatePayload.create(workspaceId, members, message)
        val result = safeApiResult { apiService.createConversation(key, payload) }
        if (result.error != null) {
            return Response(null, result.error)
        }
        result.value?.let { data ->
            return when (data.state) {
                "success" -> Response(data = data.conversations, error = null)
                "failed" -> Response(null, ApiError.ResourceError(R.string.error_conversation_create))
                else -> Response(null, ApiError.ResourceError())
            }
        }
        return Response(null, ApiError.ResourceError())
    }

    override suspend fun getMessages(
        key: String,
        conversationId: Int,
        expectedListSize: Int,
        lastMessageId: Int?
    ): Response<ConversationRepo.ModelGetMessages> {
        return suspendCoroutine { cont ->
            val data = messageDao.getMessages(conversationId, expectedListSize)
            // hasMore is true when the cache already holds at least expectedListSize rows: with
            // expectedListSize 30, a count of 30 or 45 gives true, a count of 12 gives false.
            val hasMore = messageDao.getCount(conversationId) >= expectedListSize
            // Requests messages older than lastMessageId ("prev"); lastMessageId may be null.
            val apiMsg = MessagesGetArray(
                conversationId,
                lastMessageId,
                direction = "prev"
            )
            // The same three adapters are added, in the same order, to every socket request built
            // in this class.
            apiMsg.addAdapters(
                MessagesRequestAdapter().create(),
                SocketRequestAdapter().create(),
                SocketResponseAdapter().create()
            )
            apiMsg.setErrorListener(object : ApiCallbacks.ErrorListener {
                override fun onError(error: SocketApiError) {
                    Logger.log("${apiMsg.name} - api error $error")
                    // Socket errors are mapped to the HTTP ApiError types, and the names do not
                    // line up one to one: ClosedError becomes TimeoutError while
                    // TimeoutSocketError becomes NetworkError.
                    val apiError = when (error) {
                        SocketApiError.UnauthorizedError -> ApiError.NotAuthorizedError()
                        is SocketApiError.InvalidRequestError -> ApiError.ServerError()
                        SocketApiError.ConnectionLostError -> {
                            // A lost connection deletes this conversation's cached rows before
                            // resuming, so the returned LiveData reflects that deletion.
                            messageDao.deleteMessages(conversationId)
                            ApiError.TimeoutError()
                        }
                        SocketApiError.TimeoutSocketError -> ApiError.NetworkError()
                        SocketApiError.ClosedError -> ApiError.TimeoutError()
                        is SocketApiError.ServerMessageError -> ApiError.ResourceError(R.string.error_messages_get, error.message)
                    }
                    // Even on error the caller receives the cached LiveData and hasMore together
                    // with the error.
                    cont.resume(Response(ConversationRepo.ModelGetMessages(data, hasMore), apiError))
                }
            })
            apiMsg.setSuccessListener(object : ApiCallbacks.SuccessListener<MessagesGetArrayRe> {
                override fun onSuccess(response: MessagesGetArrayRe?) {
                    response?.let {
                        handleMessagesGetArrayResponse(cont, data, conversationId, hasMore, it)
                    }
                }
            })
            // The suspendCoroutine block cannot suspend, so the send runs in a new coroutine on
            // the caller's context while the outer call waits for a listener to resume it.
            CoroutineScope(cont.context).launch {
                apiRequestHandler.send(listOf(apiMsg))
            }
        }
    }

    /**
     * The listeners are registered but not awaited: a reply is applied later through
     * handleMessagesGetArrayChangedResponse, and errors are only logged.
     */
    override suspend fun getMessagesUpdate(
        conversationId: Int,
        changedAfterMillis: Long,
        fromMessageId: Int,
        toMessageId: Int
    ) {
        // The millis value is converted to the GMT date-time string the socket request expects.
        val changedAfter = DateUtil.formatGmt(changedAfterMillis)
        // Asks for messages in the fromMessageId to toMessageId range that changed after the
        // formatted time.
        val apiMsg = MessagesGetArrayChanged(changedAfter, conversationId, fromMessageId, toMessageId)
        apiMsg.addAdapters(
            MessagesRequestAdapter().create(),
            SocketRequestAdapter().create(),
            SocketResponseAdapter().create()
        )
        apiMsg.setErrorListener(object : ApiCallbacks.ErrorListener {
            override fun onError(error: SocketApiError) {
                Logger.log("${apiMsg.name} - api error $error")
            }
        })
        apiMsg.setSuccessListener(object : ApiCallbacks.SuccessListener<MessagesGetArrayChangedRe> {
            override fun onSuccess(response: MessagesGetArrayChangedRe?) {
                response?.let {
                    handleMessagesGetArrayChangedResponse(conversationId, it)
                }
            }
        })
        apiRequestHandler.send(listOf(apiMsg))
    }

    override suspend fun sendMessage(
        key: String,
        conversationId: Int,
        userId: Int,
        text: String
    ): Response<Any> {
        return suspendCoroutine { cont ->
            val apiMsg = Send(conversationId, message = text)
            apiMsg.addAdapters(
                MessagesRequestAdapter().create(),
                SocketRequestAdapter().create(),
                SocketResponseAdapter().create()
            )
            apiMsg.setErrorListener(object : ApiCallbacks.ErrorListener {
                override fun onError(error: SocketApiError) {
                    Logger.log("${apiMsg.name} - api error $error")
                    val apiError = when (error) {
                        SocketApiError.UnauthorizedError -> ApiError.NotAuthorizedError()
                        is SocketApiError.InvalidRequestError -> ApiError.ServerError()
                        SocketApiError.ConnectionLostError -> {
                            messageDao.deleteMessages(conversationId)
                            ApiError.TimeoutError()
                        }
                        SocketApiError.TimeoutSocketError -> ApiError.NetworkError()
                        SocketApiError.ClosedError -> ApiError.TimeoutError()
                        is SocketApiError.ServerMessageError -> ApiError.ResourceError(R.string.error_message_send, error.message)
                    }
                    // A failed send is kept as a local FAILED message unless the error was mapped
                    // to TimeoutError (ConnectionLostError or ClosedError). For example,
                    // ServerMessageError inserts a copy, while ClosedError does not.
                    if (apiError !is ApiError.TimeoutError) {
                        messageDao.insert(buildFailedUserMessage(conversationId, userId, text))
                    }
                    cont.resume(Response(null, apiError))
                }
            })
            apiMsg.setSuccessListener(object : ApiCallbacks.SuccessListener<SendRe> {
                override fun onSuccess(response: SendRe?) {
                    response?.let {
                        handleMessagesSendResponse(cont, conversationId, it)
                    }
                }
            })
            CoroutineScope(cont.context).launch {
                apiRequestHandler.send(listOf(apiMsg))
            }
        }
    }

    /**
     * The row is marked SENT with state FAILED, stamped with the device's current time in millis,
     * and takes its id from LocalIdGenerator rather than from the server.
     */
    private fun buildFailedUserMessage(conversationId: Int, userId: Int, text: String): Message {
        return Message(
            LocalIdGenerator.nextId(),
            conversationId,
            Message.Status.SENT,
            Message.State.FAILED,
            MessageMapper.map(userId),
            null,
            null,
            Calendar.getInstance().timeInMillis,
            text,
            null,
            null
        )
    }

    /**
     * Stores the fetched page, then resumes getMessages. hasMore is the OR of the server flag and
     * the cache check: for example, a server value of false with a cached count of 30 for a page
     * size of 30 still gives true.
     */
    private fun handleMessagesGetArrayResponse(
        cont: Continuation<Response<ConversationRepo.ModelGetMessages>>,
        data: LiveData<List<Message>>,
        conversationId: Int,
        hasMore: Boolean,
        response: MessagesGetArrayRe
    ) {
        storeMessages(conversationId, response.messages)
        cont.resume(Response(ConversationRepo.ModelGetMessages(data, response.hasMore || hasMore), null))
    }

    /**
     * Only writes the changed messages to the cache; there is no continuation to resume here.
     */
    private fun handleMessagesGetArrayChangedResponse(
        conversationId: Int,
        response: MessagesGetArrayChangedRe
    ) {
        storeMessages(conversationId, response.messages)
    }

    /**
     * A reply without a message resumes with a default ResourceError. Otherwise the sent message
     * is stored and the caller gets a bare Any() as non-null data.
     */
    private fun handleMessagesSendResponse(
        cont: Continuation<Response<Any>>,
        conversationId: Int,
        response: SendRe
    ) {
        val message = response.message
        if (message == null) {
            cont.resume(Response(null, ApiError.ResourceError()))
        } else {
            storeMessages(conversationId, listOf(message))
            cont.resume(Response(Any(), null))
        }
    }

    private fun storeMessages(conversationId: Int, messagesItems: List<MessagesItem>) {
        // Empty lists return early, so the DAO insert is never called with zero rows.
        if (messagesItems.isEmpty()) return
        // The factory binds each item to conversationId, whatever the item itself carries.
        val messages = messagesItems.map { item ->
            Message.MessageFactory.create(conversationId, item)
        }
        // All rows go to the DAO in one vararg insert call.
        messageDao.insert(*messages.toTypedArray())
    }
}
