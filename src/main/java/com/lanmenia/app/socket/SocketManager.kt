package com.lanmenia.app.socket

import com.lanmenia.app.app.App
import com.lanmenia.app.socket.api.socket.GetLoginDataV2
import com.lanmenia.app.socket.api.socket.LoginV2
import com.lanmenia.app.socket.api.socket.struct.GetLoginDataReV2
import com.lanmenia.app.socket.api.socket.struct.LoginDataV2
import com.lanmenia.app.socket.api.socket.struct.LoginReV2
import com.lanmenia.app.socket.di.SocketComponent
import com.lanmenia.app.socket.request.base.ApiCallbacks
import com.lanmenia.app.socket.request.base.ApiError
import com.lanmenia.app.socket.request.base.SocketRequest
import javax.inject.Inject
import kotlinx.coroutines.launch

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

    /**
     * Injection runs in the constructor, so every lateinit field is set before any other member
     * can be called.
     */
    init {
        SocketComponent.factory().create(
            app.appComponent.context,
            app.requestQueue,
            app.gson,
            app.preferences,
            this
        ).inject(this)
    }

    private var loginData: LoginDataV2? = null

    private fun initialize() {
        loginData?.let {
            pinger.start()
            f.a.a.c("initialize socket session")
            with(LoginV2(it)) {
                setListener(object : SocketRequest.SocketRequestListener<LoginReV2> {
                    override fun onResult(result: LoginReV2?) {
                        if (result?.success == true) {
                            f.a.a.c("Socket session initialized")
                        } else {
                            f.a.a.b("Socket session not initialized")
                            // A rejected login is handled like a dropped connection: reset and
                            // reconnect.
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
        f.a.a.c("Socket connection opened")
        initialize()
        // CONNECTED is set right after the login request is sent, without waiting for its reply.
        socketConnectionHelper.updateState(SocketConnectionHelper.State.CONNECTED)
    }

    suspend fun connect() {
        f.a.a.c("Start connecting to the socket")
        socketConnectionHelper.updateState(SocketConnectionHelper.State.CONNECTING)
        GetLoginDataV2().apply {
            setErrorListener(ApiErrorLogger(this))
            setSuccessListener(object : ApiCallbacks.SuccessListener<GetLoginDataReV2> {
                override fun onSuccess(response: GetLoginDataReV2?) {
                    // loginData must be stored before socket.connect, because the open callback's
                    // initialize() reads it.
                    response?.socketData?.let { data ->
                        loginData = response.loginData
                        socket.connect(data)
                    } ?: run {
                        f.a.a.b("No login data on successful response")
                    }
                }
            })
            apiRequestHandler.execute(listOf(this))
        }
    }

    fun disconnect() {
        f.a.a.c("Start disconnecting from the socket")
        socketConnectionHelper.updateState(SocketConnectionHelper.State.DISCONNECTING)
        // Unlike onSocketConnectionClosed, this resets without calling reconnect().
        reset()
        socket.disconnect()
    }

    fun onSocketConnectionClosed(error: Throwable? = null) {
        f.a.a.b(error, "Socket connection closed")
        // reset() clears loginData, stops the pinger and drops pending requests before the
        // reconnect below.
        reset()
        socketConnectionHelper.updateState(SocketConnectionHelper.State.DISCONNECTED)
        socketConnectionHelper.reconnect()
    }

    fun onMessageReceived(message: SocketMessage) {
        val payload = message.content
        f.a.a.c("Incoming socket message: $payload")
        // A message that parses to null or throws is dropped without affecting later messages.
        socketConnectionHelper.launch {
            val response = try {
                message.parse(payload) ?: return@launch
            } catch (e: Exception) {
                f.a.a.a(e, "Error in parsing socket-message $message")
                return@launch
            }
            // A request id of -1 marks an event that is not a reply to a request
            when (response.requestId) {
                -1 -> socketEventHandler.handleEvent(response.event)
                else -> socketRequestHandler.handleResponse(response.requestId, response.payload)
            }
        }
    }

    class ApiErrorLogger(private val request: GetLoginDataV2) : ApiCallbacks.ErrorListener {

        override fun onError(error: ApiError) {
            f.a.a.b("${request.name} - api error $error")
        }
    }
}
