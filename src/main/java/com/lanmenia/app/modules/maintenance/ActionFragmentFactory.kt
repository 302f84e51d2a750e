package com.lanmenia.app.modules.maintenance

import android.support.v4.app.Fragment

/**
 * The maintenance section's screen; null until that section is part of the app.
 */
object ActionFragmentFactory {
    fun create(): Fragment? = null
}
