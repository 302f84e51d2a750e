/*
 * Asks the socket for a conversation's messages in an id range that changed since a given time.
 * fieldsAsParams writes the four constructor fields as the params, named by whatever adapters were
 * added to the request. Gson reads the reply into MessagesGetArrayChangedRe.
 */
package com.lanmenia.app.socket.api.messaging.messages

import com.lanmenia.app.socket.api.messaging.messages.struct.MessagesGetArrayChangedRe
import com.lanmenia.app.socket.request.base.SocketRequest
import org.json.JSONObject

/** The messages with ids fromMessageId..toMessageId that changed at or after changedAfter (GMT). */
class MessagesGetArrayChanged(
    private val changedAfter: String,
    private val conversationId: Int,
    private val fromMessageId: Int,
    private val toMessageId: Int
) : SocketRequest<MessagesGetArrayChangedRe>("messages.getArrayChanged") {

    override fun params() = fieldsAsParams()

    override fun parse(payload: JSONObject) = read(payload, MessagesGetArrayChangedRe::class.java)
}
