/*
 * Two-state connectivity flag with a boolean check for the connected state.
 */
package com.lanmenia.app.helpers.connectivity

enum class Connectivity {
    CONNECTED,
    NOT_CONNECTED;

    /**
     * True only for CONNECTED; NOT_CONNECTED gives false.
     */
    fun isConnected() = this == CONNECTED
}
