package com.lanmenia.app.socket

import android.os.Handler
import android.os.Looper
import com.lanmenia.app.sdk.ApiStruct
import com.lanmenia.app.sdk.socket.event.struct.Pos
import com.lanmenia.app.sdk.socket.routes.struct.GetActiveRe
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Hands the vehicle positions and active routes that the socket receives to the socket repository;
 * each position is set on the main thread, as postValue would keep only the last of a burst.
 */
@Singleton
class SocketEventHandler @Inject constructor(private val socketRepository: SocketRepository) {

    private val main = Handler(Looper.getMainLooper())

    fun handleEvent(event: ApiStruct?) {
        when (event) {
            is Pos -> main.post { socketRepository.vehiclePosition.value = event }
            is GetActiveRe -> socketRepository.activeRoute.postValue(event)
        }
    }
}
