package com.lanmenia.app.modules.lists.view

import android.support.v4.app.Fragment

/**
 * The reports section's screen.
 */
object ListFragmentFactory {
    fun getReports(): Fragment? = ReportsFragment()
}
