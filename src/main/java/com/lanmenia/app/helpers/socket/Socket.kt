package com.lanmenia.app.helpers.socket

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.lanmenia.app.helpers.coroutines.lifecycleScope
import com.lanmenia.backend_api.ApiLogger.log
import com.lanmenia.backend_api.generated.ApiRequest
import com.lanmenia.backend_api.generated.socket.struct.GetLoginDataRe
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class Socket : WebSocketListener(), LifecycleObserver {

    private lateinit var lifecycle: Lifecycle
    private var session: Session? = null
    private var webSocket: WebSocket? = null
    /**
     * Pending requests by request id; handleResponse removes an entry once its reply arrives, with
     * or without a payload.
     */
    private val requests = HashMap<Int, ApiRequest<*>>()
    private var loginData: GetLoginDataRe? = null

    companion object

    /**
     * Pausing the owning lifecycle closes the connection.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun lifecycleDisconnect() = disconnect()

    private fun clearLoginData() { loginData = null }

    private fun disconnect() {
        webSocket?.let {
            // 1000 is the WebSocket normal-closure code; close returns false when the socket is
            // already closing or closed, so only a newly started close is logged.
            if (it.close(1000, "Socket Gracefully Disconnected"))
                log("Socket Gracefully Disconnected")
        }
    }

    private fun initializeSession() {
        lifecycle.lifecycleScope.launch {
            // Without login data the session is not initialized, and onClosing and onFailure clear
            // it.
            when (loginData?.data) {
                null -> log("Socket Session Not Initialized With MessageResp = LoginDateRe Is Null")
                else -> {
                    val result = session!!.initialize()
                    if (result is SocketResult.Failure) log("Socket Session Not Initialized With Message = ${result.message}")
                }
            }
        }
    }

    private fun handleResponse(message: SocketMessage) {
        val response = message.payload()
        val request = requests[message.requestId()]
        // A reply without a payload is passed to the callback as an error instead of completing
        // the request.
        if (response != null) {
            request?.onResponse(response)
            request?.complete()
            requests.remove(message.requestId())
            return
        }
        if (request != null) {
            request.errorMessage = "Failed To Retrieve Api Request - ${request.requestName}"
            request.callback?.onError(request.errorMessage)
        }

        requests.remove(message.requestId())
    }

    private fun handleUnsolicited(message: SocketMessage) {}

    private fun processMessage(message: SocketMessage) {
        log("Processed Incoming Command From Class = ${message.struct()?._CL}")
        // Only responses are matched to pending requests; anything else goes to handleUnsolicited,
        // which ignores it.
        when (message.isResponse()) {
            true -> handleResponse(message)
            false -> handleUnsolicited(message)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = clearLoginData()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = clearLoginData()

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = processMessage(SocketMessage(bytes))

    override fun onOpen(webSocket: WebSocket, response: Response) = initializeSession()
}
