package com.lanmenia.app.socket.core.callback

/**
 * The listeners of a request sent through ApiRequestHandler: its parsed reply, or why it failed.
 */
interface ApiCallbacks {

    fun interface ErrorListener {
        fun onError(error: ApiError)
    }

    fun interface SuccessListener<T> {
        fun onSuccess(response: T?)
    }
}
