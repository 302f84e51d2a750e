package com.lanmenia.backend_api.socket.utils

import android.content.Context
import com.lanmenia.app.components.NetworkStateComponent
import com.lanmenia.app.helpers.connectivity.Connectivity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import javax.inject.Inject
import javax.inject.Singleton

/** Whether the network is connected, as NetworkStateComponent reports it while the app is in the foreground. */
@Singleton
class ConnectivityHelper @Inject constructor(context: Context, appLifecycleObserver: AppLifecycleObserver) {

    private val state = MutableStateFlow<Connectivity?>(null)

    init {
        NetworkStateComponent(appLifecycleObserver.lifecycle, context).connectionEvents.subscribe {
            state.value = if (it == NetworkStateComponent.connectedId) Connectivity.CONNECTED else Connectivity.NOT_CONNECTED
        }
    }

    fun networkState(): StateFlow<Connectivity?> = state

    /** The current state, then each change. */
    fun connectivityEvents(): Flow<Connectivity> = state.filterNotNull()
}
