package com.lanmenia.app.helpers.socket

/** How initializing a socket session went. */
sealed class SocketResult {
    object Success : SocketResult()
    class Failure(val message: String?) : SocketResult()
}
