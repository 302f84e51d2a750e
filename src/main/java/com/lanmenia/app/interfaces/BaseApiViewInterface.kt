package com.lanmenia.app.interfaces

/**
 * A screen that ApiErrorHandler reports to (through its constructor for this type): an auth error
 * calls doLogout, and an account without API access closes the screen.
 */
interface BaseApiViewInterface {
    fun closeActivity()

    fun doLogout() {}

    fun openMenu() {}
}
