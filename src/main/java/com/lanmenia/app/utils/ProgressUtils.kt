package com.lanmenia.app.utils

import android.app.Activity
import android.view.View
import draugiemgroup.mapon.R

object ProgressUtils {
    /** Hides the screen's full-size loader, if it has one. */
    fun hide(activity: Activity) {
        activity.findViewById<View>(R.id.rlLoaderFull)?.visibility = View.GONE
    }
}
