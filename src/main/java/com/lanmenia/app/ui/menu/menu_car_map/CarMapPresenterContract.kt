/*
 * Declares the calls the live map screen makes on its presenter. The screen hands it to the map as
 * its ready callback and feeds it marker lists, a vehicle's position and a decoded path. It passes
 * on taps, filters, map layer switches, permission results and lifecycle moments, and reads back
 * the camera, the following mode and the selection.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.lanmenia.app.sdk.socket.event.struct.Pos
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconDetails
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.MapMarkersWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail

/** The live map's presenter as CarMapFragment calls it. */
interface CarMapPresenterContract {
    /**
     * Returns the presenter itself as the callback, so the view can pass it along when it asks for
     * the map.
     */
    fun asPresenter(): OnMapReadyCallback

    fun onMarkersUpdated(data: MapMarkersWrapper)

    fun onVehiclePositionUpdated(pos: Pos?)

    fun onPathDecoded(path: String)

    fun resetCamera(animate: Boolean)

    fun selectDetail(detail: Detail)

    fun selectBeacon(item: BeaconDetails)

    fun setMapType(type: Int): Boolean

    fun setTrafficEnabled(enabled: Boolean)

    fun setClusterEnabled(enabled: Boolean)

    fun setTerritoriesEnabled(enabled: Boolean)

    fun onBeaconFilterClicked(showAll: Boolean)

    fun onGroupFilterChanged(checkMap: HashMap<String, Boolean>)

    fun updateGroupsVisibility()

    fun onMapSettingsChanged()

    fun onSearchClicked()

    fun onCarFilterClicked()

    fun onBeaconSearchClicked()

    fun getLocationRequestCode(): Int

    fun onPermissionResult(requestCode: Int, grantResults: IntArray)

    fun getCameraPosition(): CameraPosition?

    fun isFollowingSelected(): Boolean

    fun getSelectedDetail(): Detail?

    fun getSelectedBeacon(): BeaconDetails?

    fun onViewOpened()

    fun onViewPaused()

    fun onViewDestroyed()
}
