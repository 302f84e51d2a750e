/*
 * Runs one socket session from start to end. connect() fetches login data over the HTTP API,
 * stores it and opens the socket with the socket data from the same reply. When the socket opens,
 * initialize() starts the pinger and logs in over the socket. A failed login or a closed
 * connection resets the session, marks it disconnected and asks the connection helper to
 * reconnect. Each incoming message is parsed in a coroutine on the helper and then goes either to
 * the event handler or to the pending request with the matching id.
 */
package com.lanmenia.app.socket

import com.lanmenia.app.app.App
import com.lanmenia.app.helpers.socket.Socket
import com.lanmenia.app.helpers.socket.SocketMessage
import com.lanmenia.app.sdk.socket.routes.struct.GetActiveRe
import com.lanmenia.app.socket.api.socket.GetLoginDataV2
import com.lanmenia.app.socket.api.socket.LoginV2
import com.lanmenia.app.socket.api.socket.struct.GetLoginDataReV2
import com.lanmenia.app.socket.api.socket.struct.LoginDataV2
import com.lanmenia.app.socket.api.socket.struct.LoginReV2
import com.lanmenia.app.socket.di.SocketComponent
import com.lanmenia.app.socket.core.callback.ApiCallbacks
import com.lanmenia.app.socket.core.callback.ApiError
import com.lanmenia.app.socket.request.base.SocketRequest
import com.lanmenia.backend_api.socket.SocketConnectionHelper
import javax.inject.Inject
import kotlinx.coroutines.launch
import logging.log.Logger
import org.json.JSONObject

class SocketManager(app: App) {

    @Inject
    lateinit var socket: Socket

    @Inject
    lateinit var socketEventHandler: SocketEventHandler

    @Inject
    lateinit var socketConnectionHelper: SocketConnectionHelper

    @Inject
    lateinit var socketRequestHandler: SocketRequestHandler

    @Inject
    lateinit var apiRequestHandler: ApiRequestHandler

    @Inject
    lateinit var pinger: SocketPinger

    init {
        SocketComponent.factory().create(
            app.appComponent.context,
            app.requestQueue,
            app.gson,
            app.prefs,
            this
        ).inject(this)
    }

    /**
     * Only a successful login-data reply sets this, and reset() clears it, so initialize() finds
     * it only between those two points.
     */
    private var loginData: LoginDataV2? = null

    /**
     * With no stored login data there is nothing to log in with, so the connection is treated as
     * closed, which resets and reconnects.
     */
    private fun initialize() {
        loginData?.let {
            pinger.start()
            Logger.log("initialize socket session")
            with(LoginV2(it)) {
                setListener(object : SocketRequest.SocketRequestListener<LoginReV2> {
                    override fun onResult(result: LoginReV2?) {
                        // A null result counts as a failure here, just like success being false.
                        if (result?.success == true) {
                            Logger.log("Socket session initialized")
                        } else {
                            Logger.log("Socket session not initialized")
                            onSocketConnectionClosed()
                        }
                    }
                })
                socketRequestHandler.send(this)
            }
        } ?: run {
            onSocketConnectionClosed()
        }
    }

    private fun reset() {
        loginData = null
        pinger.stop()
        socketRequestHandler.clear()
    }

    fun onSocketConnectionOpen() {
        Logger.log("Socket connection opened")
        // The socket login is sent before the state is reported as CONNECTED.
        initialize()
        socketConnectionHelper.updateState(SocketConnectionHelper.State.CONNECTED)
    }

    /**
     * The state is CONNECTING from here until a reply arrives; onSocketConnectionOpen takes over
     * once the socket opens.
     */
    suspend fun connect() {
        Logger.log("Start connecting to the socket")
        socketConnectionHelper.updateState(SocketConnectionHelper.State.CONNECTING)
        GetLoginDataV2().apply {
            setErrorListener(ApiErrorLogger(this))
            setSuccessListener(object : ApiCallbacks.SuccessListener<GetLoginDataReV2> {
                override fun onSuccess(response: GetLoginDataReV2?) {
                    // Only socketData picks the branch. loginData is stored even if it is null,
                    // and then initialize() closes the connection. If socketData is null, the
                    // state stays at CONNECTING.
                    response?.socketData?.let { data ->
                        loginData = response.loginData
                        socket.connect(data)
                    } ?: run {
                        Logger.log("No login data on successful response")
                    }
                }
            })
            apiRequestHandler.send(listOf(this))
        }
    }

    fun disconnect() {
        Logger.log("Start disconnecting from the socket")
        socketConnectionHelper.updateState(SocketConnectionHelper.State.DISCONNECTING)
        // The pinger is stopped and pending socket requests are cleared before the socket itself
        // is closed.
        reset()
        socket.disconnect()
    }

    /**
     * Every close path ends in a reconnect, including a rejected login. error defaults to null and
     * is logged as "null".
     */
    fun onSocketConnectionClosed(error: Throwable? = null) {
        Logger.log("Socket connection closed: $error")
        reset()
        socketConnectionHelper.updateState(SocketConnectionHelper.State.DISCONNECTED)
        socketConnectionHelper.reconnect()
    }

    fun onMessageReceived(message: SocketMessage) {
        val payload = message.content
        Logger.log("Incoming socket message: $payload")
        // If parsing throws or returns null, the message is only logged and then dropped.
        socketConnectionHelper.launch {
            val response = try {
                message.parse(payload) ?: return@launch
            } catch (e: Exception) {
                Logger.log("Error in parsing socket-message $payload: $e")
                return@launch
            }
            // A request id of -1 marks an event that is not a reply to a request
            when (response.requestId) {
                -1 -> socketEventHandler.handleEvent(response.event)
                else -> socketRequestHandler.handleResponse(response.requestId, response.payload)
            }
        }
    }

    /**
     * Asks for the vehicle's active route, which the reply brings, and its positions, which the
     * server then sends as events; both reach the socket repository through the event handler.
     */
    fun subscribe(id: Int) {
        // This goes through apiRequestHandler, like the login-data request, and not through
        // socketRequestHandler.
        val request = object : SocketRequest<GetActiveRe>("event.subscribe") {
            override fun params(): JSONObject = JSONObject().put("cid", id)
            override fun parse(payload: JSONObject) = GetActiveRe(payload)
        }
        request.setErrorListener { Logger.log("${request.name} - api error $it") }
        // The reply goes into the same event path as events the server pushes.
        request.setSuccessListener { socketEventHandler.handleEvent(it) }
        apiRequestHandler.send(listOf(request))
    }

    /**
     * It is an inner class so that it can reach the manager's socketConnectionHelper.
     */
    inner class ApiErrorLogger(private val request: GetLoginDataV2) : ApiCallbacks.ErrorListener {

        override fun onError(error: ApiError) {
            Logger.log("${request.name} - api error $error")
            // The attempt is over, so the next open (foreground, network regained, sign-in) is not dropped.
            socketConnectionHelper.updateState(SocketConnectionHelper.State.DISCONNECTED)
        }
    }
}
