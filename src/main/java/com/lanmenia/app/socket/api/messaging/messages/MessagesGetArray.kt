package com.lanmenia.app.socket.api.messaging.messages

import com.lanmenia.app.socket.api.messaging.messages.struct.MessagesGetArrayRe
import com.lanmenia.app.socket.request.base.SocketRequest
import org.json.JSONObject

/** A page of a conversation's messages: those before lastMessageId ("prev"), the newest page when it is null. */
class MessagesGetArray(
    private val conversationId: Int,
    private val lastMessageId: Int?,
    private val direction: String
) : SocketRequest<MessagesGetArrayRe>("messages.getArray") {

    override fun params() = fieldsAsParams()

    override fun parse(payload: JSONObject) = read(payload, MessagesGetArrayRe::class.java)
}
