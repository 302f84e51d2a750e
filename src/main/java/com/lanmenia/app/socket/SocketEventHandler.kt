package com.lanmenia.app.socket

import com.lanmenia.app.sdk.ApiStruct
import com.lanmenia.app.sdk.socket.event.struct.Pos
import com.lanmenia.app.sdk.socket.routes.struct.GetActiveRe
import javax.inject.Inject
import javax.inject.Singleton

/** Hands the vehicle positions and active routes that the socket receives to the socket repository. */
@Singleton
class SocketEventHandler @Inject constructor(private val socketRepository: SocketRepository) {

    fun handleEvent(event: ApiStruct?) {
        when (event) {
            is Pos -> socketRepository.vehiclePosition.postValue(event)
            is GetActiveRe -> socketRepository.activeRoute.postValue(event)
        }
    }
}
