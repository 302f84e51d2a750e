package com.lanmenia.app.socket.core.callback

/**
 * Why a request failed: the server refused the session key, the connection was lost or closed,
 * the request timed out or was invalid, or the server answered with an error message.
 */
sealed class ApiError {
    object UnauthorizedError : ApiError()
    object ConnectionLostError : ApiError()
    object TimeoutSocketError : ApiError()
    object ClosedError : ApiError()
    class InvalidRequestError : ApiError()
    data class ServerMessageError(val message: String?) : ApiError()

    override fun toString(): String = javaClass.simpleName
}
