/*
 * Wraps a CarMapFragment as an Int callback named handleMapTypeChange. Each map type goes to
 * CarMapFragment.onMapTypeChange.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MapTypeChangeHandler(target: Any?) :
    FunctionReferenceImpl(1, target, CarMapFragment::class.java, "handleMapTypeChange", "handleMapTypeChange(I)V", 0),
    ((Int) -> Unit) {
    override fun invoke(mapType: Int) {
        CarMapFragment.onMapTypeChange(receiver as CarMapFragment, mapType)
    }
}
