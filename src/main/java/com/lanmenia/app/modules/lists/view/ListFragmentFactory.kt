package com.lanmenia.app.modules.lists.view

import android.support.v4.app.Fragment

/**
 * The reports section's screen; null until that section is part of the app.
 */
object ListFragmentFactory {
    fun getReports(): Fragment? = null
}
