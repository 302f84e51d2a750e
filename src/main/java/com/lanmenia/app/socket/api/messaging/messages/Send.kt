package com.lanmenia.app.socket.api.messaging.messages

import com.lanmenia.app.socket.api.messaging.messages.struct.SendRe
import com.lanmenia.app.socket.request.base.SocketRequest
import org.json.JSONObject

/** Sends a message to a conversation; the reply holds it as the server stored it. */
class Send(
    private val conversationId: Int,
    private val message: String
) : SocketRequest<SendRe>("messages.send") {

    override fun params() = fieldsAsParams()

    override fun parse(payload: JSONObject) = read(payload, SendRe::class.java)
}
