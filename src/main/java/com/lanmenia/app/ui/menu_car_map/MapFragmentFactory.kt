package com.lanmenia.app.ui.menu_car_map

import android.support.v4.app.Fragment

/**
 * The live map section's screen; null until that section is part of the app.
 */
object MapFragmentFactory {
    fun create(): Fragment? = null
}
