package com.lanmenia.app.ui.menu_car_map

import android.support.v4.app.Fragment
import com.lanmenia.app.ui.menu.menu_car_map.CarMapFragment

/** The live map section's screen. */
object MapFragmentFactory {
    fun create(): Fragment? = CarMapFragment.newInstance()
}
