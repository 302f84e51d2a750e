/*
 * Drives the live map screen: it builds the vehicle and beacon cluster managers when the GoogleMap
 * is ready, feeds them the lists that arrive in onMarkersUpdated, and keeps one selection, either
 * a vehicle or a beacon, with its route line or area circle. Socket position updates and decoded
 * paths move the selected vehicle, extend its route and, while followSelected is on, pull the
 * camera along. Map listeners (camera start/idle, clicks, polygons) are registered only when
 * onMapReady runs with an active view. User choices such as map type, traffic, territories,
 * clustering and car groups are applied locally and also sent to the server through use cases
 * whose results are ignored.
 */
package com.lanmenia.app.ui.menu.menu_car_map

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.support.v4.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.MarkerManager
import com.lanmenia.app.analytics.AnalyticsEvent
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.localisation.getLocalizedString
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconDetails
import com.lanmenia.app.ui.menu_car_map.domain.model.ChangeCarGroupSettingResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.MapMarkersWrapper
import com.lanmenia.app.ui.settings_live_map.model.MapSettingResponse
import com.lanmenia.app.utils.CarGroupUtils
import com.lanmenia.app.utils.TerritoryRenderer
import com.lanmenia.app.utils.map.beacons.BeaconFilteringManager
import com.lanmenia.app.utils.map.beacons.BeaconManager
import com.lanmenia.app.utils.map.beacons.BeaconRenderer
import com.lanmenia.app.utils.map.vehicles.VehicleFilteringManager
import com.lanmenia.app.utils.map.vehicles.VehicleManager
import com.lanmenia.app.utils.map.MarkerRenderer
import com.lanmenia.app.sdk.socket.event.struct.Pos
import draugiemgroup.mapon.R
import com.lanmenia.app.analytics.AnalyticsSender
import io.realm.Realm
import com.lanmenia.app.ui.settings_live_map.usecase.SetMapSettingUseCase
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.network.api.TerritoryService
import com.lanmenia.app.network.api.UserService
import logging.log.Logger
import com.lanmenia.app.database.model.CarGroup
import retrofit2.Retrofit
import com.lanmenia.app.utils.map.TileOverlays
import com.lanmenia.app.ui.menu_car_map.domain.usecase.ChangeCarGroupSetting

/**
 * Controls the [CarMapView]: vehicle and beacon markers, selection, route drawing and map settings.
 */
class CarMapPresenter(private val view: CarMapView, private val retrofit: Retrofit, private val loginManager: LoginManager, val context: Context, apiErrorHandler: ApiErrorHandler, private var cameraPosition: CameraPosition?, private var followSelected: Boolean,
                      private var selectedDetail: Detail?, private var selectedBeacon: BeaconDetails?) : CarMapPresenterContract, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnPolygonClickListener, GoogleMap.OnCameraIdleListener, OnMapReadyCallback, ClusterManager.OnClusterClickListener<Detail> {

    // region Variables
    private var vehicleManager: VehicleManager? = null
    /**
     * Created once in onMapReady and set to null in onViewDestroyed; every use goes through a safe
     * call, so calls before the map is ready or after destruction do nothing.
     */
    private var vehicleRenderer: MarkerRenderer? = null
    private var beaconManager: BeaconManager? = null
    private var beaconRenderer: BeaconRenderer? = null
    /**
     * Shared by the vehicle and beacon managers and set as the map's marker click listener, so a
     * tap is passed to whichever marker collection owns the marker.
     */
    private var markerManager: MarkerManager? = null

    /**
     * Assigned only at the end of onMapReady and only when the view is active; until then every
     * map?. call is a no-op.
     */
    private var map: GoogleMap? = null
    /**
     * The overlay returned by TileOverlays.apply is handed back on the next apply call for a new
     * map type.
     */
    private var overlay: TileOverlay? = null

    /**
     * Route of the selected vehicle; rebuilt by drawRoute, extended point by point by socket
     * updates, and removed by clearSelection.
     */
    private var routePolyline: Polyline? = null

    /**
     * Last wrapper received while the view was active, including one that carried an error;
     * hasNearbyVehicle searches its vehicle list.
     */
    private var markersData: MapMarkersWrapper? = null

    /**
     * Set by resetCamera so the developer animation it starts hides the all-cars button; cleared
     * when that start is reported or when moveCameraTo runs.
     */
    private var skipNextCameraUpdate: Boolean = false
    /**
     * Set in onMapReady even when the view is inactive; moveCameraTo and moveCameraToBounds drop
     * calls while it is false instead of queuing them.
     */
    private var mapReady = false

    /**
     * Circle for the selected beacon's area; at most one is shown because drawBeaconArea removes
     * the previous one first.
     */
    private var beaconArea: Circle? = null

    // state logic
    private var firstLoad = true
    /**
     * firstLoad makes applyMarkers restore the selection or camera once; firstIdle keeps the first
     * camera idle from overwriting the saved cameraPosition.
     */
    private var firstIdle: Boolean = true

    /**
     * Built at construction with the token and colours current at that moment; it draws
     * territories on camera idle or when territories are switched on.
     */
    private val territoryRenderer: TerritoryRenderer = TerritoryRenderer(loginManager.getToken(), retrofit.create(TerritoryService::class.java), view.getColor(R.color.orange_20), view.getColor(R.color.orange))

    /**
     * The filters receive items through setItems and their manager through setManager in
     * onMapReady, so items can be set before a manager exists.
     */
    private val vehicleFilter: VehicleFilteringManager by lazy { VehicleFilteringManager() }
    private val beaconFilter: BeaconFilteringManager by lazy { BeaconFilteringManager() }
    private val analyticsSender: AnalyticsSender by lazy { AnalyticsSender(FirebaseAnalytics.getInstance(context)) }

    //region Init
    init {
        // The view gets its presenter during construction, before any map callback can arrive.
        view.setPresenter(this)
    }
    //endregion Init

    private var mapType = 1
    /**
     * onPermissionResult reacts only to results carrying this request code.
     */
    private var locationRequestCode: Int = 1220
    /**
     * Starts from the stored setting, is toggled by setTerritoriesEnabled and is read on every
     * camera idle.
     */
    private var drawTerritories: Boolean = loginManager.isTerritoriesEnabled()

    /**
     * Replaced as a whole by applyMarkers; socket position updates change the lat/lng of its items
     * in place.
     */
    private var vehicles: List<Detail> = ArrayList()
    private var beacons: List<BeaconDetails> = ArrayList()

    /**
     * Passed to every duration-based animateCamera call; both of its callbacks are empty.
     */
    private val cameraMoveCallback: CameraMoveCallback = CameraMoveCallback()

    private val userService: UserService by lazy { retrofit.create(UserService::class.java) }

    /**
     * Shared handler that runs the setting use cases; their callbacks here ignore the outcome.
     */
    private val useCaseExecutor: UseCaseHandler = UseCaseHandler.getInstance()
    // endregion Variables

    //region Public methods
    /**
     * Saves the clustering setting and reloads the markers
     */
    override fun setClusterEnabled(enabled: Boolean) {
        // The choice is only sent to the server here; re-feeding both current lists lets the
        // filters rebuild their markers.
        updateMapSetting("cluster", if (enabled) "1" else "0")

        vehicleFilter.setItems(vehicles)
        beaconFilter.setItems(beacons)
    }

    /**
     * Called when map markers are updated
     */
    override fun onMarkersUpdated(data: MapMarkersWrapper) {
        Logger.debug("Car count ${data.vehicles.size}; Beacons count ${data.beacons.size}")
        // When the view is inactive the data is dropped entirely: markersData and the lists keep
        // their previous values.
        if (!view.isActive()) return

        markersData = data

        // On error the old vehicles and beacons stay on the map and only the progress overlay is
        // hidden, while markersData now holds the failed wrapper.
        if (data.throwable == null) {
            applyMarkers(data)
        } else {
            hideProgress()
        }
    }

    /**
     * Tells the view whether some car groups are hidden
     */
    override fun updateGroupsVisibility() {
        // Opens and closes its own Realm instance; counts active groups that are enabled against
        // all active groups, e.g. 5 active with 3 enabled shows the indicator, 5 and 5 hides it.
        val realm = Realm.getDefaultInstance()
        val count = realm.where(CarGroup::class.java).equalTo("active", true).equalTo("enabled", true).findAll().size
        val countAll = realm.where(CarGroup::class.java).equalTo("active", true).findAll().size
        realm.close()

        view.setLocationIndicatorVisible(count != countAll)
    }

    override fun resetCamera(animate: Boolean) {
        clearSelection()
        // Set after clearSelection so the animation started next reports as a developer animation
        // with the flag on and hides the all-cars button; if bounds are null or the map is not
        // ready, the flag stays set until the next moveCameraTo or developer animation.
        skipNextCameraUpdate = true

        moveCameraToBounds(vehicleFilter.getBounds())

        if (animate) {
            // The animate flag only decides whether the zoom-out event is sent; moveCameraToBounds
            // animates in both cases.
            analyticsSender.send(AnalyticsEvent.LIVEMAP_ZOOM_OUT)
        }
    }

    /**
     * The beacons setting has changed: the beacon filter shows them again or hides them.
     */
    override fun onBeaconFilterClicked(showAll: Boolean) {
        beaconFilter.setItems(beacons)
    }

    override fun onCarFilterClicked() {
        view.openCarGroupDialog()

        analyticsSender.send(AnalyticsEvent.LIVEMAP_CAR_FILTER)
    }

    override fun getSelectedBeacon(): BeaconDetails? {
        return selectedBeacon
    }

    override fun setTrafficEnabled(enabled: Boolean) {
        // Stored locally, sent to the server and applied to the map, which may still be null.
        loginManager.setTrafficEnabled(enabled)

        updateMapSetting("traffic", if (enabled) "1" else "0")

        map?.isTrafficEnabled = enabled
    }

    override fun isFollowingSelected(): Boolean {
        return followSelected
    }

    override fun selectBeacon(item: BeaconDetails) {
        // When the renderer has no marker for the beacon, only the detail panel opens: no camera
        // move, no area circle, and the selection fields stay unchanged.
        val marker = beaconRenderer?.getMarker(item)

        if (marker != null) {
            selectBeaconMarker(marker)
        } else {
            view.showBeaconDetail(item)
        }
    }

    override fun getSelectedDetail(): Detail? {
        return selectedDetail
    }

    /**
     * Called with the encoded route of the selected vehicle
     */
    override fun onPathDecoded(path: String) {
        // The last decoded point becomes the vehicle's current position; an empty path changes
        // nothing.
        val route = PolyUtil.decode(path)

        if (route.isNotEmpty()) {
            // The position is updated even when the view is inactive, so the marker is correct
            // once it is redrawn.
            selectedDetail?.lat = route.last().latitude
            selectedDetail?.lng = route.last().longitude

            if (view.isActive()) {
                selectedDetail?.apply {
                    // updateItem followed by cluster moves the marker to the new point and
                    // regroups the clusters.
                    vehicleManager?.updateItem(this)
                    vehicleManager?.cluster()

                    drawRoute(route)
                }
            } else Unit
        }
    }

    override fun selectDetail(detail: Detail) {
        // The last vehicle's route goes: the new one's is drawn when the socket sends it.
        clearSelection()
        selectedBeacon = null
        selectedDetail = detail

        // Following stays on until a user gesture or clearSelection, so later positions and routes
        // keep moving the camera.
        followSelected = true

        // Zooms to at least level 13 but never zooms out; does nothing when the detail has no
        // coordinates or the map is not ready.
        moveCameraTo(detail.lat, detail.lng)

        // The id must be numeric: Integer.valueOf in subscribeVehicle and toInt here throw
        // NumberFormatException otherwise.
        subscribeVehicle(detail.id)

        view.showVehicleInfo(detail.id.toInt())
    }

    override fun getLocationRequestCode(): Int {
        return locationRequestCode
    }

    override fun onSearchClicked() {
        view.openSearch()

        analyticsSender.send(AnalyticsEvent.LIVEMAP_SEARCH)
    }

    override fun setTerritoriesEnabled(enabled: Boolean) {
        // Restricted accounts always send "0" to the server, but local drawing still follows
        // enabled, e.g. restricted and enabled sends "0" and still draws territories.
        val send = !(App.getInstance().getAccountManager().isRestricted()) && enabled
        updateMapSetting("territories", if (send) "1" else "0")

        drawTerritories = enabled

        if (enabled) {
            // Without a map only the flag changes; the next camera idle draws the territories.
            map?.apply {
                territoryRenderer.show(this)
            } ?: Unit
        } else {
            territoryRenderer.hide()
        }
    }

    override fun onGroupFilterChanged(checkMap: HashMap<String, Boolean>) {
        // Keys are group ids as strings; each entry is saved locally, while keys that are not
        // numbers are skipped by updateCarSetting and never reach the server.
        for (entry in checkMap.entries) {
            CarGroupUtils.setGroupEnabled(entry.value, entry.key)
            updateCarSetting(entry.key, entry.value)
        }

        // The indicator shows when any entry in the map is false; unlike updateGroupsVisibility,
        // groups absent from checkMap are not counted.
        view.setLocationIndicatorVisible(false)
        for (entry in checkMap.entries) {
            if (!entry.value) {
                view.setLocationIndicatorVisible(true)
                break
            }
        }
    }

    override fun onBeaconSearchClicked() {
        analyticsSender.send(AnalyticsEvent.LIVEMAP_BLE_BEACONS_SEARCH)

        view.openBeaconsSearch()
    }

    override fun onMapSettingsChanged() {
        // Permission is read again because it may have changed while the settings screen was open.
        map?.setMyLocationEnabled(view.hasLocationPermission())

        // Passing the stored type makes typeChanged false, so the overlay and attribution are
        // reapplied without a server update.
        setMapType(loginManager.getMapType())
    }

    override fun onViewPaused() {
        // Pending territory requests are cancelled when the screen pauses; the next camera idle
        // asks again when territories are on.
        territoryRenderer.cancelRequests()
    }

    override fun onViewDestroyed() {
        // Managers and renderers are dropped and the map cleared, while mapReady and the map
        // reference stay as they were.
        vehicleRenderer = null
        vehicleManager = null

        beaconManager = null
        beaconRenderer = null

        map?.setMyLocationEnabled(false)
        map?.clear()
    }

    override fun onCameraMoveStarted(reason: Int) {
        // A user gesture stops following; API and developer animations keep following and show the
        // all-cars button, except a developer animation started with skipNextCameraUpdate set,
        // which hides it and consumes the flag.
        when (reason) {
            GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE -> {
                followSelected = false

                if (view.isActive()) view.setAllCarsButtonVisible(true)
                else Unit
            }
            GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION -> {
                if (view.isActive()) view.setAllCarsButtonVisible(true)
                else Unit
            }
            GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION -> {
                if (view.isActive()) view.setAllCarsButtonVisible(!skipNextCameraUpdate)
                else Unit

                skipNextCameraUpdate = false
            }
        }
    }

    override fun onViewOpened() {
        analyticsSender.send(AnalyticsEvent.LIVEMAP_OPEN_VIEW)
    }

    override fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == locationRequestCode) {
            // An empty result array, as for a cancelled request, turns the location layer off.
            map?.setMyLocationEnabled(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    override fun onPolygonClick(polygon: Polygon) {
        // Territory polygons carry their message as the tag; an empty tag shows nothing.
        val tag = polygon.tag as String
        if (!TextUtils.isEmpty(tag)) {
            view.showMessage(tag)
        }
    }
    //endregion Public methods

    //region Cluster interface
    /**
     * Cluster clicked - zoom to the bounds of its vehicles
     */
    override fun onClusterClick(cluster: Cluster<Detail>?): Boolean {
        // Returning true consumes the click, so the cluster manager's default handling does not
        // also run.
        if (cluster == null) return false

        val builder = LatLngBounds.builder()
        // The bounds cover every vehicle in the cluster; the camera then animates to them with
        // 60dp padding.
        cluster.items?.forEach { builder.include(it.position) }
        moveCameraToBounds(builder.build())

        return true
    }

    private fun isNearMaxZoom(): Boolean {
        // Without a map the defaults are max 20 and current 0, giving false; e.g. max 21 and zoom
        // 20.3 gives 20 ≤ 20.3, so true.
        val max = map?.maxZoomLevel ?: 20f
        val current = map?.cameraPosition?.zoom ?: 0f

        return max - 1 <= current
    }

    private fun hasNearbyVehicle(detail: Detail): Boolean {
        // Looks for another vehicle within 30 metres in the last received list, which also holds
        // vehicles the filter hides.
        val near = markersData?.vehicles?.find { d -> SphericalUtil.computeDistanceBetween(detail.position, d.position) <= 30 && detail.id != d.id }
        return near != null
    }

    private fun onVehicleMarkerSelected(marker: Marker): Boolean {
        // remove the beacon area circle
        beaconArea?.remove()

        // When the renderer has no item for the marker nothing is selected, but true is still
        // returned and the click is consumed.
        val detail = vehicleRenderer?.getClusterItem(marker)

        detail?.apply {
            // Near the deepest zoom with another vehicle within 30 m, the view lists the nearby
            // vehicles instead of selecting this one.
            if (isNearMaxZoom() && hasNearbyVehicle(this)) {
                view.showNearbyVehicles(id.toInt())
            } else {
                selectDetail(this)
            }
        }

        return true
    }
    //endregion Cluster interface

    //region Private methods
    private fun restoreSelection() {
        // Runs from the map-loaded callback, so the markers exist before a selection is looked up.
        vehicleFilter.setItems(vehicles)
        beaconFilter.setItems(beacons)

        val detail = selectedDetail
        val beacon = selectedBeacon

        if (detail != null) {
            // Matching relies on Detail equality against the current list; a vehicle not found
            // drops the selection and shows all vehicles without the analytics event.
            if (vehicles.contains(detail)) {
                selectDetail(detail)
            } else {
                clearSelection()
                resetCamera(false)
            }
        } else if (beacon != null) {
            val beaconMarker = beaconRenderer?.getMarker(beacon)
            if (beaconMarker != null) {
                selectBeaconMarker(beaconMarker)
            } else Unit
        } else {
            // With no selection the saved camera is restored, or all vehicles are shown when none
            // was saved.
            restoreCameraPosition()
        }
    }

    private fun selectBeaconMarker(marker: Marker): Boolean {
        // The event is sent even when the marker maps to no beacon and nothing is selected.
        analyticsSender.send(AnalyticsEvent.LIVEMAP_BLE_BEACONS_INFO_VIEW)

        val beacon: BeaconDetails? = beaconRenderer?.getClusterItem(marker)
        beacon?.apply {
            // Selecting a beacon ends the vehicle selection; the two are never held together here.
            selectedDetail = null
            selectedBeacon = this

            // Zooms to at least level 16, never out.
            moveCameraTo(marker.position.latitude, marker.position.longitude, 16f)
            drawBeaconArea(this)

            view.showBeaconDetail(this)
        }

        return true
    }

    private fun drawBeaconArea(beacon: BeaconDetails) {
        // The old circle is removed even when the new beacon has no location, leaving none drawn.
        beaconArea?.remove()

        beacon.beacon.location?.apply {
            val pos = LatLng(center.lat.toDouble(), center.lng.toDouble())

            // Radius is the distance from the centre to the first bounds point, e.g. a point 50 m
            // away gives a 50 m circle.
            val radius: Double = SphericalUtil.computeDistanceBetween(pos, LatLng(bounds[0].lat.toDouble(), bounds[0].lng.toDouble()))

            // With no map the result is null, so beaconArea no longer refers to any circle.
            beaconArea = map?.addCircle(CircleOptions()
                    .center(pos)
                    .radius(radius)
                    .strokeWidth(1f)
                    .fillColor(ContextCompat.getColor(context, R.color.beacon_area_background))
                    .strokeColor(ContextCompat.getColor(context, R.color.beacon_area_stroke)))
        }
    }

    /**
     * Draw polyline and optionally move camera
     */
    private fun drawRoute(route: List<LatLng>) {
        // Private vehicles get no route line, but the camera below still follows them.
        selectedDetail
                ?.takeIf { !it.isPrivate }
                ?.also {
                    // The whole line is replaced with the decoded route; between paths,
                    // appendRoutePoint extends it instead.
                    routePolyline?.remove()
                    routePolyline = null

                    val lineWidth = view.getDimension(R.dimen.dp_5)

                    routePolyline = map?.addPolyline(PolylineOptions()
                            .color(view.getColor(R.color.polyline_blue))
                            .width(lineWidth)
                            .addAll(route))
                }

        // Moves to the newest point only while following, e.g. after a user gesture the line
        // updates but the camera stays.
        if (followSelected && route.isNotEmpty()) {
            moveCameraTo(route.last().latitude, route.last().longitude)
        }
    }
    //endregion Private methods

    //region Additional methods
    fun hideProgress() {
        // The progress overlay is hidden only while the view is active.
        if (view.isActive()) {
            view.setOverlayVisible(false)
        } else Unit
    }

    /**
     * Subscribes to socket updates for the vehicle
     */
    private fun subscribeVehicle(id: String) {
        // Integer.valueOf throws NumberFormatException for an id that is not a number.
        App.getInstance().getSocketManager().subscribe(Integer.valueOf(id))
    }

    private fun showOsmAttribution() {
        // The attribution message is shown at most once, as long as the stored flag stays set.
        if (!loginManager.isOsmShown()) {
            loginManager.setOsmShown(true)

            val message = getLocalizedString(R.string.powered_by_open_street_map)
            view.showMessage(message)
        } else Unit
    }

    private fun updateCarSetting(key: String, enabled: Boolean) {
        // A key that is not a number is ignored here, after the group was already changed locally.
        val id = key.toIntOrNull() ?: return

        val useCase = ChangeCarGroupSetting(userService)
        val params = ChangeCarGroupSetting.ChangeCarGroupSettingParams(loginManager.getToken(), id, "enabled", if (enabled) 1 else 0)
        val callback: UseCase.UseCaseCallback<ApiResponse<ChangeCarGroupSettingResponse>> = ChangeCarGroupCallback()

        // Runs asynchronously; ChangeCarGroupCallback ignores both success and error, so the local
        // change stays either way.
        useCaseExecutor.execute(useCase, params, callback)
    }

    private fun updateMapSetting(key: String, value: String) {
        // The local change has already been applied when this runs; MapSettingCallback ignores the
        // result.
        val useCase = SetMapSettingUseCase(userService)
        val params = SetMapSettingUseCase.Params(loginManager.getToken(), key, value)
        val callback: UseCase.UseCaseCallback<ApiResponse<MapSettingResponse>> = MapSettingCallback()

        useCaseExecutor.execute(useCase, params, callback)
    }

    private fun moveCameraTo(lat: Double?, lng: Double?, zoom: Float = 13f) {
        if (mapReady) {
            // Clearing the flag makes the coming developer animation show the all-cars button.
            skipNextCameraUpdate = false

            if (lat != null && lng != null) {
                val currentZoom = map?.cameraPosition?.zoom ?: 0f
                // The larger of the current and requested zoom is used: current 15 with 13
                // requested stays at 15, current 10 goes to 13.
                val useZoom = if (currentZoom < zoom) zoom else currentZoom

                // Animates over 400 ms; the no-op callback ignores finish and cancel.
                map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), useZoom), 400, cameraMoveCallback)
            }
        } else Unit
    }

    private fun appendRoutePoint(latLng: LatLng) {
        // Does nothing when there is no route line, e.g. for a private vehicle or after
        // clearSelection.
        routePolyline?.let { polyline ->
            val points = polyline.points
            points.add(latLng)

            // The list is written back through the points setter so the polyline shows the added
            // point.
            polyline.points = points
        }
    }

    private fun moveCameraToBounds(bounds: LatLngBounds?) {
        if (mapReady && bounds != null) {
            // Frames the bounds with 60dp padding over 400 ms; null bounds or a map that is not
            // ready skip the move.
            map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, view.getDimensionPixelSize(R.dimen.dp_60)), 400, cameraMoveCallback)
        }
    }

    /**
     * Restores the saved camera position, or shows all vehicles when there is none
     */
    private fun restoreCameraPosition() {
        // Only target and zoom are kept from the saved position; tilt and bearing are not
        // restored, and this animation has no duration or callback.
        cameraPosition?.let { map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.target.latitude, it.target.longitude), it.zoom)) }

        if (cameraPosition == null) {
            resetCamera(false)
        } else Unit
    }

    private fun clearSelection() {
        // Removes the beacon circle and route line and stops following; the marker lists and
        // socket subscription are left as they are.
        selectedBeacon = null
        beaconArea?.remove()

        selectedDetail = null
        followSelected = false

        routePolyline?.remove()
        routePolyline = null
    }
    //endregion Additional methods

    //region Callbacks
    override fun getCameraPosition(): CameraPosition? = map?.cameraPosition

    override fun setMapType(type: Int): Boolean {
        // Compared before saving, so only an actual change reaches the server.
        val typeChanged = loginManager.getMapType() != type

        loginManager.setMapType(type)

        mapType = type
        // Without a map the result is null and the reference to the previous overlay is lost.
        overlay = map?.let { TileOverlays.apply(it, type, overlay) }

        // type 0 uses OpenStreetMap tiles
        if (mapType == 0) {
            showOsmAttribution()
        } else Unit

        if (typeChanged) {
            // Maps the type to the server name, e.g. 2 sends "satellite"; 0 and unknown types map
            // to null and send nothing.
            when (type) {
                1 -> "normal"
                2 -> "satellite"
                3 -> "terrain"
                4 -> "hybrid"
                else -> null
            }?.also { updateMapSetting("type", it) } ?: Unit
        } else Unit

        // Always returns true, whatever the type.
        return true
    }

    /**
     * Lets the view hand this presenter to the map as its ready callback.
     */
    override fun asPresenter(): OnMapReadyCallback = this
    //endregion Callbacks

    //region Add results callbacks
    fun applyMarkers(data: MapMarkersWrapper) {
        val newItems: List<Detail> = data.vehicles

        Logger.debug("onUpdated size: ${newItems.size}")
        if (view.isActive()) {
            view.setOverlayVisible(false)
        }

        // Only ids in order are compared: [1,2,3] to [1,3,2] counts as changed, the same ids with
        // new coordinates does not.
        val changed = (vehicles.size != newItems.size || !vehicles.zip(newItems).all { it.first.id == it.second.id })

        vehicles = newItems
        beacons = data.beacons

        vehicleFilter.setItems(vehicles)
        beaconFilter.setItems(beacons)

        // The selected vehicle is looked up by id in the new list, and the old object's
        // coordinates are copied onto the new one so a position from the route or socket survives
        // the refresh.
        selectedDetail?.apply {
            selectedDetail = vehicles.find { it.id == id }?.also {
                // keep adjusted position
                it.lat = lat
                it.lng = lng
            }

            selectedDetail?.apply {
                // A changed list resets the camera, which also clears the selection; an unchanged
                // one resubscribes to the vehicle.
                if (changed) resetCamera(false) else subscribeVehicle(id)
            } ?: clearSelection()
        } ?: run {
            // With nothing selected, only a changed list moves the camera to all vehicles.
            if (changed) resetCamera(false)
        }

        // The first load restores the vehicle or beacon selection, or else the saved camera, using
        // whatever selection is left after the checks above.
        if (firstLoad) {
            firstLoad = false

            if (selectedDetail != null) {
                selectDetail(selectedDetail!!)
            } else if (selectedBeacon != null) {
                val marker = beaconRenderer?.getMarker(selectedBeacon!!)

                if (marker != null) {
                    selectBeaconMarker(marker)
                } else Unit
            } else {
                restoreCameraPosition()
            }
        } else Unit
    }
    //endregion Add results callbacks

    //region Map callbacks
    override fun onVehiclePositionUpdated(pos: Pos?) {
        // A null position is ignored; the numeric cid is compared as a string with Detail.id.
        pos?.also { it ->
            val id = it.cid.toString()

            // Positions for vehicles not in the current list are dropped.
            vehicles.firstOrNull { it.id == id }
                    ?.also { car: Detail ->
                        car.lat = it.lat.toDouble()
                        car.lng = it.lng.toDouble()

                        if (selectedDetail?.id == id) {
                            // Only the selected vehicle's route grows, one point per update.
                            appendRoutePoint(LatLng(car.lat, car.lng))
                        } else Unit

                        car
                    }
                    ?.also { car: Detail ->
                        vehicleManager?.updateItem(car)
                        vehicleManager?.cluster()

                        // The camera follows only the selected vehicle and only while
                        // followSelected is on.
                        if (followSelected && selectedDetail?.id == id) {
                            moveCameraTo(car.lat, car.lng)
                        } else Unit
                    } ?: Unit
        } ?: Unit
    }

    /**
     * The lint warning is suppressed because the map's click and camera listeners are replaced
     * below.
     */
    @SuppressLint("PotentialBehaviorOverride")
    override fun onMapReady(map: GoogleMap) {
        // The managers and renderers are built only on the first call; both managers share one
        // MarkerManager, and each filter gets its manager here.
        if (!mapReady) {
            markerManager = MarkerManager(map)

            val manager = VehicleManager(context, map, markerManager!!)
            vehicleFilter.setManager(manager)
            vehicleManager = manager

            val renderer = MarkerRenderer(context, map, vehicleManager!!, loginManager)
            vehicleRenderer = renderer
            vehicleManager?.setRenderer(renderer)

            val beaconClusterManager = BeaconManager(context, map, markerManager!!)
            beaconFilter.setManager(beaconClusterManager)
            beaconManager = beaconClusterManager

            val beaconMarkers = BeaconRenderer(context, map, beaconManager!!, loginManager)
            beaconRenderer = beaconMarkers
            beaconManager?.setRenderer(beaconMarkers)
        } else Unit

        // Set even when the view is inactive, while the map reference below is only kept for an
        // active view.
        mapReady = true

        if (view.isActive()) {
            map.apply {
                // Compass on; the map toolbar and the built-in my-location button off.
                val settings = uiSettings
                settings.setCompassEnabled(true)
                settings.setMapToolbarEnabled(false)
                settings.setMyLocationButtonEnabled(false)

                this.mapType = loginManager.getMapType()
                isBuildingsEnabled = true
                isTrafficEnabled = loginManager.isTrafficEnabled()

                // move the compass down by the compass padding
                setPadding(0, view.getDimensionPixelSize(R.dimen.compass_padding), 0, 0)
                // The blue location dot depends on the current permission.
                isMyLocationEnabled = view.hasLocationPermission()

                // manage additional clicks
                setOnCameraMoveStartedListener(this@CarMapPresenter)
                setOnMapClickListener(this@CarMapPresenter)
                setOnPolygonClickListener(this@CarMapPresenter)
                setOnCameraIdleListener(this@CarMapPresenter)
            }

            vehicleManager?.setOnClusterClickListener(this)
            // Each collection has its own click listener; the map-level listener set below passes
            // each tap to the collection owning the marker.
            vehicleManager?.markerCollection?.setOnMarkerClickListener { onVehicleMarkerSelected(it) }

            beaconManager?.markerCollection?.setOnMarkerClickListener { selectBeaconMarker(it) }

            // apply the tile overlay for the selected map type
            overlay = TileOverlays.apply(map, loginManager.getMapType(), overlay)

            map.setOnMarkerClickListener(markerManager)
            // The selection is restored only after the map has loaded.
            map.setOnMapLoadedCallback { restoreSelection() }

            this.map = map
        } else Unit
    }

    override fun onMapClick(latLng: LatLng) {
        // Any tap on empty map drops the vehicle or beacon selection and stops following.
        clearSelection()
    }

    override fun onCameraIdle() {
        Logger.debug("camera idle with drawTerritories: $drawTerritories")
        // Both managers get the idle event so they can regroup clusters for the new zoom.
        vehicleManager?.onCameraIdle()
        beaconManager?.onCameraIdle()
        // The first idle leaves the stored cameraPosition untouched; later idles record the camera
        // so restoreCameraPosition returns there.
        if (!firstIdle) {
            cameraPosition = map?.cameraPosition
        }
        else firstIdle = false

        map?.apply {
            // Territories are requested again on every idle while enabled, so they cover the new
            // visible area.
            if (drawTerritories) {
                territoryRenderer.show(this)
            }
            // The area of the selected beacon is redrawn at every idle.
            selectedBeacon?.apply {
                drawBeaconArea(this)
            }
        } ?: Unit
    }
    //endregion Map callbacks

    private class CameraMoveCallback : GoogleMap.CancelableCallback {
        /**
         * Finished and cancelled camera animations are both ignored.
         */
        override fun onFinish() {}

        override fun onCancel() {}
    }

    /**
     * Callback for update car group api call
     */
    class ChangeCarGroupCallback : UseCase.UseCaseCallback<ApiResponse<ChangeCarGroupSettingResponse>> {

        /**
         * Success and error are both ignored; the group was already changed locally before the
         * call, and nothing is undone on error.
         */
        override fun onSuccess(response: ApiResponse<ChangeCarGroupSettingResponse>) {
        }

        override fun onError(e: Throwable) {
        }
    }

    class MapSettingCallback : UseCase.UseCaseCallback<ApiResponse<MapSettingResponse>> {
        /**
         * Success and error are both ignored; the local map setting stays applied whatever the
         * server answers.
         */
        override fun onSuccess(response: ApiResponse<MapSettingResponse>) {
        }

        override fun onError(e: Throwable) {
        }
    }
}
