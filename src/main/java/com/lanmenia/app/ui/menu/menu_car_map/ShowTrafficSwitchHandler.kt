/*
 * Wraps a CarMapFragment as a Boolean callback named handleShowTrafficSwitch. Each call passes the
 * switch state to CarMapFragment.onShowTrafficSwitch for that fragment.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowTrafficSwitchHandler(target: Any?) :
    FunctionReferenceImpl(
        1,
        target,
        CarMapFragment::class.java,
        "handleShowTrafficSwitch",
        "handleShowTrafficSwitch(Z)V",
        0
    ),
    ((Boolean) -> Unit) {
    override fun invoke(isChecked: Boolean) {
        CarMapFragment.onShowTrafficSwitch(receiver as CarMapFragment, isChecked)
    }
}
