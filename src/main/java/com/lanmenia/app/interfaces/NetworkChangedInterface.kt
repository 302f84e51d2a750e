package com.lanmenia.app.interfaces

/** Told by the vehicle detail screen when the device goes offline and comes back. */
interface NetworkChangedInterface {
    fun onConnected()

    fun onConnectionLost()
}
