package com.lanmenia.app.socket

import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.config.ApiConfig
import com.lanmenia.app.socket.core.callback.ApiError
import com.lanmenia.app.socket.request.base.SocketRequest
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Sends requests: those with a path over HTTP with the session key (they go before the socket
 * opens), the others over the socket, failing them with ClosedError when it is not open.
 */
@Singleton
class ApiRequestHandler @Inject constructor(
    private val requestQueue: RequestQueue,
    private val loginManager: LoginManager,
    private val socketRequestHandler: SocketRequestHandler
) {

    fun send(requests: List<SocketRequest<*>>) = requests.forEach { request ->
        val path = request.path
        if (path == null) {
            if (!socketRequestHandler.send(request)) request.fail(ApiError.ClosedError)
        } else {
            val url = ApiConfig.getBaseUrl() + path + "?key=" + loginManager.token
            requestQueue.add(JsonObjectRequest(url, null, { onHttpResponse(request, it) }, { request.fail(ApiError.ConnectionLostError) }))
        }
    }

    /** The server answers {"data": payload} or {"error": {"code", "msg"}}; code "auth" is a refused key. */
    private fun onHttpResponse(request: SocketRequest<*>, json: JSONObject) {
        val data = json.optJSONObject("data")
        val error = json.optJSONObject("error")
        when {
            data != null -> request.onResponse(data).also { request.complete() }
            error?.optString("code") == "auth" -> request.fail(ApiError.UnauthorizedError)
            else -> request.fail(ApiError.ServerMessageError(error?.optString("msg")))
        }
    }
}
