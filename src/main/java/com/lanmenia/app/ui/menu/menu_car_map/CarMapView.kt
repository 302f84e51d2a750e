package com.lanmenia.app.ui.menu.menu_car_map

import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconDetails

/** The live map screen as its presenter drives it. */
interface CarMapView {
    fun setPresenter(presenter: CarMapPresenterContract)

    fun isActive(): Boolean

    fun hasLocationPermission(): Boolean

    fun showMessage(message: String)

    /** The mark on the car groups button, shown while some groups are hidden. */
    fun setLocationIndicatorVisible(isVisible: Boolean)

    fun setAllCarsButtonVisible(isVisible: Boolean)

    fun setOverlayVisible(isVisible: Boolean)

    fun openCarGroupDialog()

    fun openSearch()

    fun openBeaconsSearch()

    fun showVehicleInfo(vehicleId: Int)

    fun showNearbyVehicles(vehicleId: Int)

    fun showBeaconDetail(beacon: BeaconDetails)

    fun getColor(colorRes: Int): Int

    fun getDimension(dimenRes: Int): Float

    fun getDimensionPixelSize(dimenRes: Int): Int

    fun onLogoutRequired()

    fun logout()

    fun closeScreen()

    fun refreshCarData()
}
