package com.lanmenia.app.base.network

import android.support.annotation.StringRes
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Why a repository call failed: the server's answer was refused (with a message to show when
 * it has one), the call timed out or had no network, the server failed, or the session was refused.
 */
sealed class ApiError {
    class ResourceError(@StringRes val resource: Int? = null, val message: String? = null) : ApiError()
    class TimeoutError : ApiError()
    class NetworkError : ApiError()
    class ServerError : ApiError()
    class NotAuthorizedError : ApiError()

    object ThrowableMapper {
        fun map(throwable: Throwable): ApiError = when (throwable) {
            is SocketTimeoutException -> TimeoutError()
            is IOException -> NetworkError()
            else -> ServerError()
        }
    }
}
