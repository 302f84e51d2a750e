/*
 * Wraps a CarMapFragment as a Boolean callback named handleBeaconsSwitch. Each call passes the
 * switch state to CarMapFragment.onBeaconsSwitch for that fragment.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import kotlin.jvm.internal.FunctionReferenceImpl

internal class BeaconsSwitchHandler(target: Any?) :
    FunctionReferenceImpl(
        1,
        target,
        CarMapFragment::class.java,
        "handleBeaconsSwitch",
        "handleBeaconsSwitch(Z)V",
        0
    ),
    ((Boolean) -> Unit) {
    override fun invoke(isChecked: Boolean) {
        CarMapFragment.onBeaconsSwitch(receiver as CarMapFragment, isChecked)
    }
}
