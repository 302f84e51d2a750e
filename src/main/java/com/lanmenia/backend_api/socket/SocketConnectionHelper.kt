/*
 * Decides when a socket connection should be opened or closed, based on app foreground state,
 * network connectivity and login status. Foreground events open the connection and start watching
 * the network, background events close it, and each network regain asks to open it again. Every
 * open request is checked on a background coroutine against the current connection state, the app
 * state, the network state and the login flag before SocketManager.connect() is called. Callers
 * must report socket transitions through updateState, because those checks read only that value.
 * reconnect() uses closedByManager to drop one reconnect request after a close.
 */
package com.lanmenia.backend_api.socket

import com.lanmenia.app.app.App
import com.lanmenia.app.socket.SocketManager
import com.lanmenia.backend_api.socket.utils.AppLifecycleObserver
import com.lanmenia.backend_api.socket.utils.ConnectivityHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

class SocketConnectionHelper(
    private val socketManager: SocketManager,
    private val appLifecycleObserver: AppLifecycleObserver,
    private val connectivityHelper: ConnectivityHelper
) : CoroutineScope {

    /**
     * Each access builds a new Job on the Default dispatcher, so every launch in this class starts
     * with its own fresh Job.
     */
    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.Default

    enum class State {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * Changed only through updateState; this class never sets it itself, so its checks
     * depend on callers reporting socket transitions.
     */
    private var connectionState = State.DISCONNECTED
    /**
     * True once this class has started a disconnect; cleared when an open is requested or when
     * reconnect() drops its one request.
     */
    private var closedByManager = false
    /**
     * The network collector of the latest return to the foreground; the next return replaces it.
     */
    private var connectivityJob: Job? = null

    init {
        subscribeToAppLifecycleEvents(appLifecycleObserver)
        // The lazy value is never read, so the connection is not opened here.
        lazy {
            openSocketConnection()
        }
    }

    /**
     * This check, its counterpart and updateState all lock on this instance, so reads and writes
     * of connectionState never interleave.
     */
    private fun isConnectingOrConnected(): Boolean {
        synchronized(this) {
            return connectionState == State.CONNECTED || connectionState == State.CONNECTING
        }
    }

    private fun isDisconnectingOrDisconnected(): Boolean {
        synchronized(this) {
            return connectionState == State.DISCONNECTED || connectionState == State.DISCONNECTING
        }
    }

    private fun reopenAndResubscribe() {
        openSocketConnection()
        subscribeToConnectivityEvents(connectivityHelper)
    }

    private fun subscribeToAppLifecycleEvents(appLifecycleObserver: AppLifecycleObserver) {
        // Stays collecting for as long as its coroutine lives; a foreground event reopens the
        // connection and restarts network watching, and any other event closes the connection.
        launch {
            appLifecycleObserver.lifecycleEvents().collect { appState ->
                if (appState.isForeground()) {
                    reopenAndResubscribe()
                } else {
                    closeSocketConnection()
                }
            }
        }
    }

    private fun subscribeToConnectivityEvents(connectivityHelper: ConnectivityHelper) {
        connectivityJob?.cancel()
        connectivityJob = launch {
            connectivityHelper.connectivityEvents().collect { networkState ->
                if (networkState.isConnected()) {
                    // Requests that arrive while a connection is already pending or open are
                    // dropped inside openSocketConnection, so repeated network events do not stack
                    // connects.
                    openSocketConnection()
                }
            }
        }
    }

    fun closeSocketConnection() {
        Timber.e("Close socket connection...")
        // The state check runs inside the coroutine, so the close happens asynchronously and after
        // this method has returned.
        launch {
            if (isDisconnectingOrDisconnected()) {
                Timber.e("Drop socket disconnection attempt: already disconnecting(-ed)")
            } else {
                // Set before disconnect() so that a reconnect() arriving after the close is dropped.
                closedByManager = true
                socketManager.disconnect()
            }
        }
    }

    fun isConnected(): Boolean {
        synchronized(this) {
            return connectionState == State.CONNECTED
        }
    }

    fun updateState(state: State) {
        synchronized(this) {
            connectionState = state
        }
    }

    /**
     * The flag is cleared on the calling thread, before any check, so a reconnect() that comes
     * after this call proceeds even if the open below is later dropped.
     */
    fun openSocketConnection() {
        Timber.e("Open socket connection...")
        closedByManager = false

        launch {
            if (isConnectingOrConnected()) {
                Timber.e("Drop socket connection attempt: already connecting(-ed)")
                return@launch
            }

            // A null value means the state is not yet known and does not block the connect; only a
            // known background state or a known lack of network stops it.
            val appState = appLifecycleObserver.foregroundState().value
            if (appState != null && !appState.isForeground()) {
                Timber.e("Drop socket connection attempt: app in background")
                return@launch
            }

            val networkState = connectivityHelper.networkState().value
            if (networkState != null && !networkState.isConnected()) {
                Timber.e("Drop socket reconnect attempt: no Internet connection")
                return@launch
            }

            if (!App.getInstance().getPrefs().isLoggedIn()) {
                Timber.e("Drop socket connection attempt: user not logged in")
                return@launch
            }

            socketManager.connect()
        }
    }

    /**
     * Runs on the caller's thread; after a close it drops exactly one reconnect and clears the
     * flag, so a second reconnect call goes on to openSocketConnection.
     */
    fun reconnect() {
        Timber.e("Reconnect to socket...")

        if (closedByManager) {
            Timber.e("Drop socket reconnect attempt: manager closed the connection")
            closedByManager = false
            return
        }

        openSocketConnection()
    }
}
