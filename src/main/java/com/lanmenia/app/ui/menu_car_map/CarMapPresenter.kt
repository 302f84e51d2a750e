/*
 * Presenter for a live car map on Google Maps. Car data updates go into a marker clusterer, and
 * one selected car has its last route polled and drawn as a polyline, with the camera following
 * it. Map type, traffic and group choices are saved both locally and to the server. The selection
 * state (activeItem, activeMarkerId, activeRouteUpdater, activeRoute and followItem) is set when a
 * car marker is clicked and reset as a unit by clearActiveItem. onMapReady must run before any map
 * call has an effect, and camera animations wait until the map-loaded callback sets mapLoaded.
 */
package com.lanmenia.app.ui.menu_car_map

import android.content.pm.PackageManager
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.listeners.OnRenderedListener
import com.lanmenia.app.listeners.ResultCallback
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.RetrofitErrorUtil
import com.lanmenia.app.network.api.TerritoryService
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.ui.menu_car_map.custom.clustering.MarkerClusterer
import com.lanmenia.app.ui.menu_car_map.custom.clustering.MarkerData
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.CarLastRoute
import com.lanmenia.app.ui.menu_car_map.domain.model.ChangeCarGroupSettingResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.menu_car_map.domain.usecase.ChangeCarGroupSetting
import com.lanmenia.app.ui.menu_car_map.domain.usecase.UpdateLastCarRoute
import com.lanmenia.app.ui.settings_live_map.model.MapSettingResponse
import com.lanmenia.app.ui.settings_live_map.usecase.UpdateMapSetting
import com.lanmenia.app.utils.CarDataHelper
import com.lanmenia.app.utils.DataUpdater
import com.lanmenia.app.utils.GroupHelper
import com.lanmenia.app.utils.NetworkUtil
import com.lanmenia.app.utils.TerritoryHelper
import draugiemgroup.mapon.R
import io.realm.Realm
import logging.log.Logger
import retrofit2.Retrofit

class CarMapPresenter(
    private val view: CarMapContract.View,
    private val networkUtil: NetworkUtil,
    private val retrofit: Retrofit,
    private val loginManager: LoginManager,
    private val markerClusterer: MarkerClusterer,
    private val infoWindow: View,
    private val apiErrorHandler: ApiErrorHandler
) : CarMapContract.Presenter, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMapClickListener,
    GoogleMap.InfoWindowAdapter, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
    GoogleMap.OnPolygonClickListener, GoogleMap.OnCameraIdleListener, OnMapReadyCallback {


    /**
     * Stays null until onMapReady runs while the view is active. Every map call goes through a
     * safe call, so calls made earlier do nothing.
     */
    private var googleMap: GoogleMap? = null
    /**
     * The selected single-car marker. It is set only in onMarkerClick and cleared only by
     * clearActiveItem.
     */
    private var activeItem: MarkerData? = null
    /**
     * Set to true when a car is selected, so each route response re-centres the camera on the car.
     * A user gesture or clearActiveItem sets it back to false.
     */
    private var followItem = false
    private var activeRoute: Polyline? = null
    /**
     * Polls the selected car's route. A new poller replaces the old one on each selection, and
     * onPause stops it. onResume restarts it only while a car is still selected.
     */
    private var activeRouteUpdater: DataUpdater<UpdateLastCarRoute.RequestValues, in RetrofitErrorUtil.ResponseValue<CarLastRoute>>? = null
    /**
     * The last wrapper passed to handleCarDataUpdate. onGroupsUpdated reads it to check for
     * favourites.
     */
    private var activeData: CarDataWrapper? = null
    /**
     * Set to true before the search screen or groups dialog opens, and reset to false on the next
     * onResume.
     */
    private var disableClear = false
    /**
     * Set by the map-loaded callback. zoomItem and animateToBounds do nothing until it is true.
     */
    var mapLoaded = false
    private val handler = Handler()
    /**
     * Built during construction, so the view must already be able to resolve colours when the
     * presenter is created.
     */
    private val territoryHelper = TerritoryHelper(
        loginManager.getKey(),
        retrofit.create(TerritoryService::class.java),
        view.getColor(R.color.orange_20),
        view.getColor(R.color.orange)
    )
    /**
     * Starts at 1 and is replaced on every onResume by the map type stored in loginManager.
     */
    private var mapType = 1
    private var REQUEST_CODE_PERMISSIONS = 1220
    /**
     * Set to true when a show-all refresh starts, so camera moves the app itself triggers keep the
     * Show all button hidden. It is cleared before zooming to a cluster or a car, so those moves
     * show the button.
     */
    private var isAnimatingToGroups = false
    private val key = loginManager.getKey()
    /**
     * Tag of the selected marker. After each clusterer render, the marker with this tag reopens
     * its info window, so the window stays visible across re-renders.
     */
    private var activeMarkerId = ""
    private val drawTerritories = loginManager.getDrawTerritories()

    /**
     * Runs after a delay and shows the no-connection message only if the device is still offline
     * at that point.
     */
    private val checkConnectionRunnable = Runnable {
        if (!networkUtil.isConnected()) {
            view.showNoConnection()
        }
    }

    private var carData: List<Detail> = ArrayList()

    /**
     * When following a car, the camera is raised to this zoom if it is further out. A closer user
     * zoom is kept.
     */
    private val MIN_CAR_ZOOM = 13f

    private val animateCallback = AnimateCallback()
    private val userService: UserService by lazy { retrofit.create(UserService::class.java) }
    private val useCaseHandler = UseCaseHandler.getInstance()


    /**
     * Shows loading until the first data arrives; onUpdated or onError hides it.
     */
    init {

        view.setPresenter(this)
        view.showLoading(true)

        markerClusterer.setOnRenderedListener(object : OnRenderedListener {
            override fun onRendered() {
                markerClusterer.getMarker(activeMarkerId)?.showInfoWindow()
            }
        })
    }

    /**
     * Each call posts the check again with a 500 ms delay.
     */
    private fun checkConnection() {
        handler.postDelayed(checkConnectionRunnable, 500)
    }

    /**
     * Stops any previous poller first so that only one car's route is polled at a time. If no item
     * is active, it requests an empty id.
     */
    private fun handleItemClick() {

        activeRouteUpdater?.stop()

        val service = retrofit.create(CarService::class.java)
        val useCase = UpdateLastCarRoute(service)

        activeRouteUpdater = DataUpdater<UpdateLastCarRoute.RequestValues, RetrofitErrorUtil.ResponseValue<CarLastRoute>>(
            useCase,
            UpdateLastCarRoute.RequestValues(
                activeItem?.getDetail()?.id ?: "",
                key,
                loginManager.getLanguage(),
                250
            ),
            5000,
            object : ResultCallback<RetrofitErrorUtil.ResponseValue<CarLastRoute>> {
                override fun onResult(response: RetrofitErrorUtil.ResponseValue<CarLastRoute>) {
                    // A response can arrive after the selection was cleared. Calling
                    // clearActiveItem then also stops this poller.
                    if (this@CarMapPresenter.activeItem == null) {
                        this@CarMapPresenter.clearActiveItem()
                        return
                    }

                    if (response.getData().details.isNotEmpty()) {
                        // If the clusterer no longer shows the polled car (for example, after its
                        // group was disabled), the selection is dropped and markers are
                        // re-rendered.
                        if (!this@CarMapPresenter.markerClusterer
                                .isVisible(response.getData().details[0])
                        ) {
                            this@CarMapPresenter.clearActiveItem()
                            this@CarMapPresenter.markerClusterer.refresh(true)
                            return
                        }
                    }

                    if (!view.isActive()) {
                        return
                    }

                    if (!response.getData().details.isNotEmpty()) {
                        return
                    }

                    // The detail is stored before the polyline, camera and marker updates, so the
                    // info window reads the new label and address.
                    activeItem?.setDetail(response.getData().details[0])
                    refreshPolyline(response.getData())

                    if (this@CarMapPresenter.followItem) {
                        zoomItem(
                            response.getData().details[0].lat,
                            response.getData().details[0].lng
                        )
                    }

                    updateMarker(response.getData().details[0])
                }

                override fun onError(e: Throwable) {
                    if (!view.isActive()) {
                        return
                    }

                    this@CarMapPresenter.onError(e)
                }
            })

        activeRouteUpdater?.start()

        followItem = true
    }

    /**
     * Counts active and enabled CarGroup rows in the default Realm, minus one when no car in
     * carData is a favourite. For example, 4 rows and no favourite cars gives 3. The Realm is
     * opened and closed on every call, and the size is read before closing.
     */
    override fun calculateGroupCount(): Int {
        var validGroups = 0

        val realm = Realm.getDefaultInstance()
        val result = realm.where(CarGroup::class.java)
            .equalTo("active", true)
            .equalTo("enabled", true)
            .findAll()

        val count = result.size

        var favouriteExists = false

        if (carData.isNotEmpty()) {
            for (favourite in carData) {
                if (favourite.favorite) {
                    favouriteExists = true
                    break
                }
            }
        }

        // The favourites group only counts when at least one car is a favourite
        validGroups = if (!favouriteExists) {
            count - 1
        } else {
            count
        }

        realm.close()
        return validGroups

    }

    /**
     * Reads hasData before updateDetails fills the clusterer. Only the very first batch triggers
     * showAll and the group count.
     */
    fun onUpdated(data: CarDataWrapper) {
        val prevUpdater = markerClusterer.hasData()
        val carDataList = data.dataList
        this.carData = carDataList
        Logger.debug("onUpdated size: ${carDataList.size}")

        if (view.isActive()) {
            view.showLoading(false)

            updateDetails(data)


            if (!prevUpdater) {
                isAnimatingToGroups = true
                markerClusterer.showAll()
                view.showGroupCount(calculateGroupCount())
            }
        }
    }

    /**
     * Errors are passed to apiErrorHandler and loading is hidden, but only while the view is
     * active.
     */
    fun onError(t: Throwable?) {
        if (!view.isActive()) {
            return
        }

        apiErrorHandler.handle(t)

        view.showLoading(false)
    }

    fun getActiveItem(): MarkerData? {
        return activeItem
    }

    fun getFollowItem(): Boolean {
        return followItem
    }

    /**
     * Counts user groups plus one for favourites. For example, 1 group plus a favourite gives 2,
     * so the menu is shown. 1 group and no favourite hides the menu but keeps grouping on. 0
     * groups hides the menu and disables grouping.
     */
    override fun onGroupsUpdated() {
        val hasFavourite =
            CarDataHelper.hasFavourite(activeData?.dataList ?: ArrayList<Detail>())
        var groupsCountToShow = GroupHelper.getUserGroupCount(true)
        if (hasFavourite) {
            groupsCountToShow += 1
        }

        Logger.debug("hasUserCreatedGroups ${GroupHelper.getUserGroupCount(true)}")
        Logger.debug("hasFavourite ${CarDataHelper.hasFavourite(activeData?.dataList ?: ArrayList<Detail>())}")


        val showMenuItem = groupsCountToShow > 1
        val disableMenuItem = groupsCountToShow == 0

        view.setGroupsMenuVisible(showMenuItem)
        markerClusterer.setGroupingDisabled(disableMenuItem)
    }

    override fun getMapType(): Int {
        return mapType
    }

    override fun requestCodePermissions(): Int {
        return REQUEST_CODE_PERMISSIONS
    }

    override fun showTraffic(): Boolean {
        return loginManager.getShowTraffic()
    }

    fun getMarkerClusterer(): MarkerClusterer {
        return markerClusterer
    }

    fun getNetworkUtil(): NetworkUtil {
        return networkUtil
    }

    fun getView(): CarMapContract.View {
        return view
    }

    /**
     * A gesture stops following even when the view is inactive. Show all appears for gestures and
     * API animations. For moves the app triggers, it appears only when the move is not a show-all
     * refresh.
     */
    override fun onCameraMoveStarted(reason: Int) {

        when (reason) {
            GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE -> {

                followItem = false

                if (!view.isActive()) {
                    return
                }
                view.setShowAllVisible(true)
            }

            GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION -> if (!view.isActive()) {
                return
            } else {
                view.setShowAllVisible(true)
            }

            GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION -> if (!view.isActive()) {
                return
            } else {
                view.setShowAllVisible(!isAnimatingToGroups)
            }
        }
    }

    override fun onConnectionLost() {
        Logger.debug("onConnectionLost")
        if (!view.isActive()) {
            return
        }

        view.showNoConnection()
        view.showLoading(false)
    }

    /**
     * Polling restarts only if a car is still selected. Location and map type are re-applied from
     * current permission and stored settings. Passing the stored type means setMapType sends no
     * server request here.
     */
    override fun onResume() {
        activeRouteUpdater?.let { updater ->
            activeItem?.let {
                updater.start()
            }
        }

        googleMap?.setMyLocationEnabled(view.hasLocationPermission())

        if (disableClear) {
            disableClear = false
        }

        setMapType(loginManager.getMapType())
    }

    override fun onSnackbarDismissed() {
        checkConnection()
    }

    /**
     * With a car selected, opens its details. Otherwise the window is just hidden.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        val activeCar = activeItem

        if (activeCar != null) {
            view.openCarDetails(activeCar.getDetail())
        } else {
            marker?.hideInfoWindow()
        }
    }

    /**
     * Loading is shown again only when no car data has been received yet.
     */
    override fun onConnected() {
        Logger.debug("onConnected")
        if (!view.isActive()) {
            return
        }

        view.hideNoConnection()
        view.onConnected()

        if (!markerClusterer.hasData()) {
            view.showLoading(true)
        }
    }

    override fun onSearchClicked() {
        disableClear = true

        view.openSearch()
    }

    override fun passCallback(): OnMapReadyCallback {
        return this
    }

    /**
     * Called through the clusterer's camera idle listener, which is set in onMapReady.
     * drawTerritories is read once at construction.
     */
    override fun onCameraIdle() {
        Logger.debug("camera idle with drawTerritories: $drawTerritories")
        if (drawTerritories) googleMap?.let {
            territoryHelper.showTerritories(it)
        }
    }

    override fun onShowDialogClicked() {
        disableClear = true

        view.showGroupsDialog()
    }

    /**
     * Drops the selection before refreshing, so the selected car becomes clusterable again and no
     * route polling continues.
     */
    override fun onShowAllClicked() {
        clearActiveItem()

        isAnimatingToGroups = true
        markerClusterer.refresh(true)
    }

    /**
     * Turns off the location layer and removes all markers, polylines and polygons from the map.
     */
    override fun onDestroy() {

        googleMap?.let {
            it.setMyLocationEnabled(false)
            it.clear()
        }
    }

    /**
     * Stops route polling and cancels territory loading. onResume restarts polling only.
     */
    override fun onPause() {
        activeRouteUpdater?.stop()
        territoryHelper.cancel()
    }

    /**
     * When the view is inactive the map is not stored, so googleMap stays null and no listeners
     * are wired. The clusterer receives the map here, and the camera idle listener is set on the
     * clusterer, not on the map.
     */
    override fun onMapReady(map: GoogleMap?) {

        if (!view.isActive()) {
            return
        }

        googleMap = map
        googleMap?.let{ g ->
            g.setOnMarkerClickListener(this)
            g.uiSettings?.setCompassEnabled(true)
            g.uiSettings?.setMapToolbarEnabled(false)
            g.uiSettings?.setMyLocationButtonEnabled(false)
            g.setMapType(mapType)
            g.isTrafficEnabled = loginManager.getShowTraffic()
            g.setPadding(0,
                view.getDimensionPixelSize(R.dimen.compass_padding), 0, 0)
            g.setMyLocationEnabled(view.hasLocationPermission())
            g.setOnCameraMoveStartedListener(this)

            g.setOnMapClickListener(this)
                g.setInfoWindowAdapter(this)
                g.setOnInfoWindowClickListener(this)
                g.setOnPolygonClickListener(this)

                g.let(markerClusterer::setMap)
        }

        markerClusterer.setCameraIdleListener(this)

        // Data that arrived before the map finished loading is reloaded and rendered once loading
        // completes.
        googleMap?.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {
            override fun onMapLoaded() {
                markerClusterer.setMapLoaded(true)
                mapLoaded = true

                if (markerClusterer.hasData()) {
                    markerClusterer.reloadItems()
                    markerClusterer.refresh(true)
                }
            }
        })
    }

    /**
     * Once data exists, only items flagged as updated are pushed, followed by one refresh without
     * camera animation. On the first batch, all items are pushed without a refresh; the showAll in
     * onUpdated renders them.
     */
    private fun updateDetails(wrapper: CarDataWrapper) {
        Logger.debug("updatingDetail with prev data: ${markerClusterer.hasData()}")
        if (markerClusterer.hasData()) {
            wrapper.dataList.filter { it.updated }.forEach {
                markerClusterer.updateItem(it)
            }

            markerClusterer.refresh(false)
        } else {
            wrapper.dataList.forEach {
                markerClusterer.updateItem(it)
            }
        }
    }


    /**
     * The request is not waited on, and MapSettingCallback ignores both success and failure.
     */
    private fun updateMapSetting(type: String, status: String) {

        val request = UpdateMapSetting(userService)

        val useCase = UpdateMapSetting.RequestValues(
            loginManager.getKey(), type, status
        )

        useCaseHandler.execute(request, useCase, MapSettingCallback())
    }


    private fun updateGroup(groupId: String, enabled: Boolean) {

        // A group key that is not numeric sends no request. Its local enabled flag is still
        // changed in onEnabledGroupsUpdated.
        groupId.toIntOrNull()?.let { id ->

            val request = ChangeCarGroupSetting(userService)

            val useCase = ChangeCarGroupSetting.RequestValues(
                key = loginManager.getKey(),
                groupid = id,
                type = "enabled",
                status = if (enabled) 1 else 0
            )
            useCaseHandler.execute(request, useCase, ChangeGroupSettingCallback())
        }
    }

    /**
     * Enables the location layer only when the first result for this request code is granted. An
     * empty result array counts as denied.
     */
    override fun onPermissionsResult(requestCode: Int, grantResults: IntArray) {

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            googleMap?.setMyLocationEnabled(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * activeData is stored and the groups menu re-evaluated before branching, so this also happens
     * for wrappers that carry an error.
     */
    override fun handleCarDataUpdate(data: CarDataWrapper) {
        Logger.debug("carCount is ${data.dataList.size}")
        if (!view.isActive()) {
            return
        }

        activeData = data

        onGroupsUpdated()

        if (data.throwable == null) {
            onUpdated(data)
        } else {
            onError(data.throwable)
        }
    }

    /**
     * Always returns true, which tells Google Maps the click is handled, so its default centring
     * and info window do not run. The marker tag must be a String. A cluster click zooms to bounds
     * covering the cluster and each child, using a nested cluster's cluster position. A car click
     * marks it non-clusterable so it stays a single marker while selected.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {

        if (marker != null) {

            if (activeItem != null) {
                clearActiveItem()
            }

            val item = markerClusterer.getItem(marker.tag as String)
            if (item != null) {

                if (item.isCluster()) {

                    val builder = LatLngBounds.builder()
                    builder.include(item.getPosition())
                    item.getChildren().forEach {
                        if (it.isCluster()) {
                            builder.include(it.getClusterPosition())
                        } else {
                            builder.include(it.getPosition())
                        }
                    }

                    animateToBounds(builder)
                } else {
                    activeMarkerId = marker.tag as String
                    item.setClusterable(false)
                    activeItem = item

                    handleItemClick()

                    marker.showInfoWindow()
                }
            }
        }
        return true
    }

    /**
     * Returning null when nothing is selected lets Maps fall back to getInfoContents. The same
     * view is refilled on every call. The label falls back to the car shortcut, and an empty
     * address to a fixed string.
     */
    override fun getInfoWindow(marker: Marker?): View? {

        if (activeItem == null) {
            return null
        }

        val title = activeItem?.getDetail()?.label ?: ""

        if (!TextUtils.isEmpty(title)) {
            infoWindow.findViewById<TextView>(R.id.tvCarLabel).text = title
        } else {
            infoWindow.findViewById<TextView>(R.id.tvCarLabel).text =
                activeItem?.getDetail()?.carShortcut
        }

        infoWindow.findViewById<TextView>(R.id.tvCarNumber).text = activeItem?.getDetail()?.nr

        val address = activeItem?.getDetail()?.address ?: ""

        if (!TextUtils.isEmpty(address)) {
            infoWindow.findViewById<TextView>(R.id.tvWindowAddress).text = address
        } else {
            infoWindow.findViewById<TextView>(R.id.tvWindowAddress).text =
                view.getString(R.string.car_map_info_no_address)
        }

        return infoWindow
    }

    /**
     * Returning null here as well gives the default info window when getInfoWindow returned null.
     */
    override fun getInfoContents(marker: Marker?): View? {
        return null
    }

    /**
     * The polygon tag must be a String holding the territory key. Empty keys are ignored.
     */
    override fun onPolygonClick(polygon: Polygon?) {

        if (polygon != null) {
            val key = polygon.tag as String
            if (!TextUtils.isEmpty(key)) {
                view.showTerritoryInfo(key)
            }
        }
    }

    override fun onMapClick(latLng: LatLng?) {
        clearActiveItem()
    }

    /**
     * Each changed group is saved locally and sent to the server. Then the selection is cleared,
     * items are reloaded for the new groups, all markers are shown and the group count is
     * refreshed.
     */
    override fun onEnabledGroupsUpdated(checkMap: HashMap<String, Boolean>) {

        checkMap.forEach { (groupKey, checked) ->

            GroupHelper.setGroupEnabled(checked, groupKey)

            updateGroup(groupKey, checked)
        }

        clearActiveItem()
        markerClusterer.reloadItems()

        isAnimatingToGroups = true
        markerClusterer.refresh(true)
        view.showGroupCount(calculateGroupCount())
    }

    /**
     * Saves locally, sends the server setting as "1" or "0", then updates the map's traffic layer.
     */
    override fun setShowTraffic(isChecked: Boolean) {

        loginManager.setShowTraffic(isChecked)
        updateMapSetting("traffic", if (isChecked) "1" else "0")

        googleMap?.isTrafficEnabled = isChecked
    }

    /**
     * Compares against the stored type before overwriting it. For example, stored 1 and item 2
     * sends "satellite", while the same value sends nothing. Values outside 1 to 4 are applied and
     * stored but never sent. The result is always true.
     */
    override fun setMapType(item: Int): Boolean {
        val isTypeChange = loginManager.getMapType() != item

        loginManager.setMapType(item)
        mapType = item
        googleMap?.setMapType(item)

        if (isTypeChange)
            when (item) {
                1 -> updateMapSetting("type", "normal")
                2 -> updateMapSetting("type", "satellite")
                3 -> updateMapSetting("type", "terrain")
                4 -> updateMapSetting("type", "hybrid")
            }

        return true
    }

    /**
     * Animates over 400 ms with dp_60 padding once the map has loaded. Before that the click has
     * no visible effect.
     */
    private fun animateToBounds(builder: LatLngBounds.Builder) {

        if (mapLoaded) {
            isAnimatingToGroups = false
            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    builder.build(),
                    view.getDimensionPixelSize(R.dimen.dp_60)
                ),
                400,
                animateCallback
            )
        }
    }


    /**
     * Makes the car clusterable again, clears the marker id so re-renders stop reopening its
     * window, stops polling and removes the route line.
     */
    private fun clearActiveItem() {

        activeItem?.let {
            it.setClusterable(true)
            activeItem = null
        }

        if (!TextUtils.isEmpty(activeMarkerId)) {
            activeMarkerId = ""
        }

        followItem = false

        activeRouteUpdater?.let {
            it.stop()
            activeRouteUpdater = null
        }

        activeRoute?.let {
            it.remove()
            activeRoute = null
        }
    }


    private fun updateMarker(detail: Detail) {
        markerClusterer.updateMarker(detail)
    }

    /**
     * Following a car at zoom 10 moves to 13, while zoom 15 stays 15. A missing camera counts as
     * 0, giving 13. Null coordinates skip the move but still clear isAnimatingToGroups.
     */
    private fun zoomItem(latitude: Double?, longitude: Double?) {

        if (mapLoaded) {

            isAnimatingToGroups = false

            if (latitude != null && longitude != null) {

                var zoom = googleMap?.cameraPosition?.zoom ?: 0f
                if (zoom < MIN_CAR_ZOOM) {
                    zoom = MIN_CAR_ZOOM
                }
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), zoom)

                googleMap?.animateCamera(cameraUpdate, 400, animateCallback)
            }
        }
    }


    /**
     * The old line is removed before a new one is added, so at most one route line exists. For a
     * private route nothing is drawn.
     */
    private fun refreshPolyline(route: CarLastRoute) {

        if (!route.details.isNotEmpty()) {
            return
        }

        if (!route.details[0].private) {

            activeRoute?.let {
                it.remove()
                activeRoute = null
            }

            googleMap?.let {
                val polylineOptions = PolylineOptions()
                polylineOptions.color(view.getColor(R.color.polyline_blue))
                polylineOptions.width(view.getDimension(R.dimen.dp_5))
                polylineOptions.addAll(CarDataHelper.getRoutePoints(route.details[0]))

                activeRoute = it.addPolyline(polylineOptions)
            }
        }
    }

    /**
     * Passed to every camera animation; both outcomes are ignored.
     */
    class AnimateCallback : GoogleMap.CancelableCallback {
        override fun onCancel() {}
        override fun onFinish() {}
    }

    /**
     * Both outcomes of the map setting request are ignored.
     */
    class MapSettingCallback :
        UseCase.UseCaseCallback<RetrofitErrorUtil.ResponseValue<MapSettingResponse>> {

        override fun onSuccess(response: RetrofitErrorUtil.ResponseValue<MapSettingResponse>) {

        }

        override fun onError(e: Throwable) {
        }

    }

    /**
     * Both outcomes of the group setting request are ignored.
     */
    class ChangeGroupSettingCallback :
        UseCase.UseCaseCallback<RetrofitErrorUtil.ResponseValue<ChangeCarGroupSettingResponse>> {

        override fun onSuccess(result: RetrofitErrorUtil.ResponseValue<ChangeCarGroupSettingResponse>) {

        }

        override fun onError(e: Throwable) {

        }
    }
}
