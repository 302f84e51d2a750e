package com.lanmenia.app.helpers.socket

import com.lanmenia.app.sdk.ApiStruct
import okio.ByteString
import org.json.JSONObject

/**
 * A frame from the socket: JSON with the request id ("id"; -1 for an event that answers no
 * request) and the payload ("data"), which encodes an sdk struct by its "_t".
 */
class SocketMessage(bytes: ByteString) {

    val content: String = bytes.utf8()

    private val frame by lazy { parse(content) }

    fun parse(content: String): Frame = JSONObject(content).let { Frame(it.optInt("id", -1), it.optJSONObject("data")) }

    fun requestId() = frame.requestId

    fun isResponse() = frame.requestId != -1

    fun payload() = frame.payload

    fun struct() = frame.event

    class Frame(val requestId: Int, val payload: JSONObject?) {
        /** The struct that the payload encodes, or null without a type. */
        val event: ApiStruct? get() = payload?.takeIf { it.optInt("_t") != 0 }?.let { ApiStruct.createFromJson(it) }
    }
}
