/*
 * Hands out a fresh MaintenanceFragment on each call; despite the nullable type, it is never null.
 */
package com.lanmenia.app.modules.maintenance

import android.support.v4.app.Fragment
import com.lanmenia.app.ui.maintenance.MaintenanceFragment

/**
 * The maintenance section's screen.
 */
object ActionFragmentFactory {
    fun create(): Fragment? = MaintenanceFragment()
}
