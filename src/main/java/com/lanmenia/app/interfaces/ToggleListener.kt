/*
 * Receives a toggle's new checked state.
 */
package com.lanmenia.app.interfaces

interface ToggleListener {
    fun onCheckedChanged(check: Boolean)
}
