/*
 * Wraps a CarMapFragment as a Boolean callback named handleIconGroupingSwitch. Each call passes
 * the checked state to CarMapFragment.onIconGroupingSwitch for that fragment.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import kotlin.jvm.internal.FunctionReferenceImpl

internal class IconGroupingSwitchHandler(target: Any?) :
    FunctionReferenceImpl(
        1,
        target,
        CarMapFragment::class.java,
        "handleIconGroupingSwitch",
        "handleIconGroupingSwitch(Z)V",
        0
    ),
    ((Boolean) -> Unit) {
    override fun invoke(isChecked: Boolean) {
        CarMapFragment.onIconGroupingSwitch(receiver as CarMapFragment, isChecked)
    }
}
