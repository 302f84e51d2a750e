package com.lanmenia.app.app

import logging.log.Logger

/**
 * App-wide services for code that has no context: the session and error reporting.
 */
class AppManager(private val app: App) {

    fun session(): LoginManager = app.getPrefs()

    fun errorReporter(): ErrorReporter = ErrorReporter

    /** Crash reporting has no service here: reported errors go to the log. */
    object ErrorReporter {
        fun report(t: Throwable) = Logger.error(t)
    }
}
