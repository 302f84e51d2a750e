/*
 * Each setting is a MutableLiveData that the map observes through a read-only getter and the
 * sheets change through a setter. The grouping, territories and beacons setters write prefs before
 * posting, while type and traffic only post. The last-prefixed fields are plain values that the
 * map stores and reads back; they notify no one.
 */
package com.lanmenia.app.ui.map_settings

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.google.android.gms.maps.model.CameraPosition
import com.lanmenia.app.app.App
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconDetails
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail

/**
 * What the live map's sheets change and the map hears: the map settings (the switches are kept in
 * the session at once; the map keeps the type and traffic itself) and the beacon chosen in the
 * beacon search. It also keeps the map's camera, follow mode and selection while its view is rebuilt.
 */
class MapSettingsDialogViewModel : ViewModel() {

    /**
     * Read once, when the view model is created.
     */
    private val prefs = App.getInstance().getPrefs()

    /**
     * Set only by the setters; with no initial value, observers get nothing until one runs.
     */
    private val mapType = MutableLiveData<Int>()
    private val trafficEnabled = MutableLiveData<Boolean>()
    private val clusterEnabled = MutableLiveData<Boolean>()
    private val territoriesEnabled = MutableLiveData<Boolean>()
    private val beaconsEnabled = MutableLiveData<Boolean>()
    /**
     * selectBeacon takes only non-null values, so nothing here sets this back to null.
     */
    private val selectedBeacon = MutableLiveData<BeaconDetails?>()

    private var lastCameraPosition: CameraPosition? = null
    private var lastFollowEnabled = false
    private var lastSelectedDetail: Detail? = null
    private var lastSelectedBeacon: BeaconDetails? = null

    /**
     * Exposed as LiveData so only this class's setters change the value.
     */
    fun getMapType(): LiveData<Int> = mapType

    fun getTrafficEnabled(): LiveData<Boolean> = trafficEnabled

    fun getClusterEnabled(): LiveData<Boolean> = clusterEnabled

    fun getTerritoriesEnabled(): LiveData<Boolean> = territoriesEnabled

    fun getBeaconsEnabled(): LiveData<Boolean> = beaconsEnabled

    fun getSelectedBeacon(): LiveData<BeaconDetails?> = selectedBeacon

    fun setMapType(type: Int) {
        // Uses setValue, so it must run on the main thread, as the sheets' listeners do.
        mapType.value = type
    }

    fun setTrafficEnabled(enabled: Boolean) {
        trafficEnabled.value = enabled
    }

    fun setClusterEnabled(enabled: Boolean) {
        // Saved before posting, so an observer reading prefs already sees the new value.
        prefs.setGroupingEnabled(enabled)
        clusterEnabled.value = enabled
    }

    fun setTerritoriesEnabled(enabled: Boolean) {
        prefs.setTerritoriesEnabled(enabled)
        territoriesEnabled.value = enabled
    }

    fun setBeaconsEnabled(enabled: Boolean) {
        prefs.setBeaconsEnabled(enabled)
        beaconsEnabled.value = enabled
    }

    fun selectBeacon(beacon: BeaconDetails) {
        selectedBeacon.value = beacon
    }

    fun getLastCameraPosition() = lastCameraPosition

    fun setLastCameraPosition(position: CameraPosition?) {
        lastCameraPosition = position
    }

    fun isLastFollowEnabled() = lastFollowEnabled

    fun setLastFollowEnabled(enabled: Boolean) {
        lastFollowEnabled = enabled
    }

    fun getLastSelectedDetail() = lastSelectedDetail

    fun setLastSelectedDetail(detail: Detail?) {
        lastSelectedDetail = detail
    }

    fun getLastSelectedBeacon() = lastSelectedBeacon

    fun setLastSelectedBeacon(beacon: BeaconDetails?) {
        lastSelectedBeacon = beacon
    }
}
