package com.lanmenia.app.feature.messaging

import android.support.v4.app.Fragment

/**
 * The messages section's screen; null until that section is part of the app.
 */
object MessagingFragmentFactory {
    fun create(): Fragment? = null
}
