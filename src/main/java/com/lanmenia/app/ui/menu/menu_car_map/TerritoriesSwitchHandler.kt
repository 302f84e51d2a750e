/*
 * Wraps a CarMapFragment as a Boolean callback named handleTerritoriesSwitch. Each call passes the
 * switch state to CarMapFragment.onTerritoriesSwitch for that fragment.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TerritoriesSwitchHandler(target: Any?) :
    FunctionReferenceImpl(
        1,
        target,
        CarMapFragment::class.java,
        "handleTerritoriesSwitch",
        "handleTerritoriesSwitch(Z)V",
        0
    ),
    ((Boolean) -> Unit) {
    override fun invoke(isChecked: Boolean) {
        CarMapFragment.onTerritoriesSwitch(receiver as CarMapFragment, isChecked)
    }
}
