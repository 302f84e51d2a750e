/*
 * Reports the screen width in pixels from the system resources, and the platform version.
 * Elevation and transitions count as supported from Lollipop on.
 */
package com.lanmenia.app.utils

import android.content.res.Resources
import android.os.Build

class ScreenUtils {
    companion object {
        fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

        fun isLollipopOrHigher(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

        fun supportsElevation(): Boolean = isLollipopOrHigher()

        fun supportsTransitions(): Boolean = isLollipopOrHigher()
    }
}
