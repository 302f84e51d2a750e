/*
 * Wraps a CarMapFragment as a one-argument function of BeaconDetails, named as its
 * handleNewActiveBeaconItem method. Each call passes the details to CarMapFragment.onBeaconItem.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconDetails

import kotlin.jvm.internal.FunctionReferenceImpl

internal class BeaconItemHandler(target: Any?) :
    FunctionReferenceImpl(
        1,
        target,
        CarMapFragment::class.java,
        "handleNewActiveBeaconItem",
        "handleNewActiveBeaconItem(Lcom/lanmenia/app/ui/menu/menu_car_map/domain/model/BeaconDetails;)V",
        0
    ),
    ((BeaconDetails) -> Unit) {
    override fun invoke(beaconDetails: BeaconDetails) {
        // The cast throws unless the constructor's target is a CarMapFragment.
        CarMapFragment.onBeaconItem(receiver as CarMapFragment, beaconDetails)
    }
}
