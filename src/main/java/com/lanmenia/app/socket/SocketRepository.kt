package com.lanmenia.app.socket

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.lanmenia.app.sdk.socket.event.struct.Pos
import com.lanmenia.app.sdk.socket.routes.struct.GetActiveRe
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The latest vehicle position and active route from the socket, for the live map to observe
 * (through App.getRepositoryManager()).
 */
@Singleton
class SocketRepository @Inject constructor() {

    internal val vehiclePosition = MutableLiveData<Pos?>()
    internal val activeRoute = MutableLiveData<GetActiveRe?>()

    fun getVehiclePosition(): LiveData<Pos?> = vehiclePosition

    fun getActiveRoute(): LiveData<GetActiveRe?> = activeRoute
}
