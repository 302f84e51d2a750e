package com.lanmenia.app.socket

import com.lanmenia.app.helpers.socket.Socket
import com.lanmenia.app.socket.request.base.SocketRequest
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton

/** Sends requests over the socket, each under the next request id, by which its reply is matched. */
@Singleton
class SocketRequestHandler @Inject constructor(private val socket: Socket) {

    private val lastRequestId = AtomicInteger()

    /** False when the socket is not open. */
    fun send(request: SocketRequest<*>) = socket.send(lastRequestId.incrementAndGet(), request)

    fun clear() = socket.clearRequests()

    fun handleResponse(requestId: Int, payload: JSONObject?) = socket.handleResponse(requestId, payload)
}
