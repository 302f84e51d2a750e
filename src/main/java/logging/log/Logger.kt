/*
 * Sends info, debug and error messages to Android's log under one tag; @JvmStatic lets Java call
 * them statically.
 */
package logging.log

import android.util.Log

/**
 * The app's log.
 */
object Logger {

    private const val TAG = "Fleet"

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun error(t: Throwable) {
        Log.e(TAG, t.message, t)
    }
}
