/*
 * Keeps one OkHttp WebSocket and the requests that are waiting for replies. connect stores the
 * login data, creates a new Session and opens the socket with this object as listener; onOpen then
 * launches the session's initialize in the lifecycle scope. send writes each request as a JSON
 * frame and keeps it in requests under its id until a reply with that id arrives. Incoming binary
 * frames become SocketMessage objects, and responses are resolved by id.
 */
package com.lanmenia.app.helpers.socket

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import com.lanmenia.app.helpers.coroutines.lifecycleScope
import com.lanmenia.app.sdk.socket.struct.GetLoginDataRe
import com.lanmenia.app.socket.SocketManager
import com.lanmenia.app.socket.core.callback.ApiError
import com.lanmenia.app.socket.request.base.SocketRequest as ApiRequest
import com.lanmenia.backend_api.socket.utils.AppLifecycleObserver
import kotlinx.coroutines.launch
import logging.log.Logger.log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The realtime socket's connection, opened and closed by SocketManager and closed when the app
 * leaves the foreground. Replies are matched to the pending requests by request id; other frames
 * go to SocketManager.
 */
@Singleton
class Socket @Inject constructor(
    private val client: OkHttpClient,
    private val socketManager: SocketManager,
    appLifecycleObserver: AppLifecycleObserver
) : WebSocketListener(), LifecycleObserver {

    /**
     * Registering on it in init makes every ON_PAUSE call disconnect.
     */
    private lateinit var lifecycle: Lifecycle
    private var session: Session? = null
    private var webSocket: WebSocket? = null
    /**
     * Written by send on the caller's thread and emptied by listener callbacks that OkHttp runs on
     * its own thread.
     */
    private val requests = ConcurrentHashMap<Int, ApiRequest<*>>()
    /**
     * Cleared by onClosing and onFailure; initializeSession skips the login while its data is
     * null.
     */
    private var loginData: GetLoginDataRe? = null

    init {
        lifecycle = appLifecycleObserver.lifecycle
        lifecycle.addObserver(this)
    }

    /** Opens the socket at the login data's address; the session logs in once it is open. */
    fun connect(data: GetLoginDataRe) {
        loginData = data
        // Each connect gets a new Session, set before the socket exists, so the !! in
        // initializeSession finds it.
        session = Session(socketManager)
        webSocket = client.newWebSocket(Request.Builder().url(data.ws).build(), this)
    }

    /** Sends the request as a frame under its id; false when the socket is not open. */
    fun send(requestId: Int, request: ApiRequest<*>): Boolean {
        // Stored before sending so a reply that arrives before send returns still finds its
        // request.
        requests[requestId] = request
        // For example, id 7 gives a frame of the form {"id":7,"name":…,"params":…}.
        val frame = JSONObject().put("id", requestId).put("name", request.name).put("params", request.params())
        // False when no socket exists or OkHttp refuses the frame, for example when the socket is
        // closing; the entry is then removed.
        if (webSocket?.send(ByteString.encodeUtf8(frame.toString())) == true) return true
        requests.remove(requestId)
        return false
    }

    /** Fails the pending requests as lost and forgets them. */
    fun clearRequests() {
        requests.values.forEach { it.fail(ApiError.ConnectionLostError) }
        requests.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun lifecycleDisconnect() = disconnect()

    private fun clearLoginData() { loginData = null }

    fun disconnect() {
        webSocket?.let {
            // Code 1000 is a normal closure. close returns false when a close has already started,
            // so the line is logged only once per close.
            if (it.close(1000, "Socket Gracefully Disconnected"))
                log("Socket Gracefully Disconnected")
        }
    }

    private fun initializeSession() {
        lifecycle.lifecycleScope.launch {
            when (loginData?.data) {
                null -> log("Socket Session Not Initialized With MessageResp = LoginDateRe Is Null")
                else -> {
                    val result = session!!.initialize()
                    if (result is SocketResult.Failure) log("Socket Session Not Initialized With Message = ${result.message}")
                }
            }
        }
    }

    /**
     * With a payload the request gets onResponse and then complete; without one, its callback gets
     * onError. An unknown id only reaches the remove calls.
     */
    fun handleResponse(requestId: Int, response: JSONObject?) {
        val request = requests[requestId]
        if (response != null) {
            request?.onResponse(response)
            request?.complete()
            requests.remove(requestId)
            return
        }
        if (request != null) {
            request.errorMessage = "Failed To Retrieve Api Request - ${request.name}"
            request.callback?.onError(request.errorMessage)
        }

        requests.remove(requestId)
    }

    private fun handleUnsolicited(message: SocketMessage) = socketManager.onMessageReceived(message)

    private fun processMessage(message: SocketMessage) {
        log("Processed Incoming Command From Class = ${message.struct()?._CL}")
        // Only responses are matched to pending requests; anything else goes to handleUnsolicited,
        // which hands it to SocketManager.
        when (message.isResponse()) {
            true -> handleResponse(message.requestId(), message.payload())
            false -> handleUnsolicited(message)
        }
    }

    /**
     * Only the login data is cleared here; SocketManager is told later, in onClosed.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = clearLoginData()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        clearLoginData()
        // A failure both clears the login data and passes the throwable on, since onClosed does
        // not follow a failure.
        socketManager.onSocketConnectionClosed(t)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = socketManager.onSocketConnectionClosed()

    /**
     * Only binary frames are handled, because the text overload of onMessage is not overridden.
     */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = processMessage(SocketMessage(bytes))

    override fun onOpen(webSocket: WebSocket, response: Response) = initializeSession()
}
