/*
 * Runs a coroutine on the Default dispatcher that sends a Ping through SocketRequestHandler every
 * 30 seconds, the first one after a full interval, until stop cancels it. start cancels any
 * running job first, so repeated calls leave a single loop. Each send's result is ignored, so
 * while the socket is closed that ping is simply skipped.
 */
package com.lanmenia.app.socket

import com.lanmenia.app.socket.request.base.SocketRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

/** Sends a ping over the logged-in socket every half minute, to keep the connection alive. */
@Singleton
class SocketPinger @Inject constructor(private val socketRequestHandler: SocketRequestHandler) {

    private var job: Job? = null

    fun start() {
        stop()
        job = CoroutineScope(Dispatchers.Default).launch {
            while (true) {
                delay(INTERVAL_MILLIS)
                socketRequestHandler.send(Ping())
            }
        }
    }

    fun stop() {
        job?.cancel()
    }

    private class Ping : SocketRequest<Unit>("socket.ping") {
        override fun parse(payload: JSONObject) = Unit
    }

    companion object {
        const val INTERVAL_MILLIS = 30_000L
    }
}
