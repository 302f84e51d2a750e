package com.lanmenia.app.helpers.socket

import com.lanmenia.app.socket.SocketManager

/**
 * The login session of an open socket: initializing it hands the socket to SocketManager, which
 * logs it in (LoginV2) and starts the pinger.
 */
class Session(private val socketManager: SocketManager) {

    fun initialize(): SocketResult {
        socketManager.onSocketConnectionOpen()
        return SocketResult.Success
    }
}
