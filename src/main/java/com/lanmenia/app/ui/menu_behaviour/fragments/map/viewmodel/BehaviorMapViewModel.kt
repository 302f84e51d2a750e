/*
 * Keeps the state of a driving-behaviour map screen: one selected day, one selected car or driver,
 * and the events the server returns for that pair. Changing the day or the selection calls
 * loadEvents. The answer is drawn on the Google map as a route plus event markers and lines, and
 * the scoreboard becomes list items. View state goes out through BehaviorSubjects, so a late
 * subscriber still gets the last value. Events are drawn only once both the map and a response
 * exist, so onMapReady and the request callback each draw whatever the other left in rawData. Car
 * data arrives later through onCarData, which triggers the first selection.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.map.viewmodel

import android.animation.ValueAnimator
import android.app.DatePickerDialog
import android.arch.lifecycle.ViewModel
import android.graphics.Color
import android.widget.DatePicker
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.database.model.DriverRealm
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.domain.model.Metric
import com.lanmenia.app.ui.behavior_detail.list.items.EmptyStateItem
import com.lanmenia.app.ui.behavior_detail.components.items.MetricItem
import com.lanmenia.app.ui.behavior_event.BehaviorEventActivity
import com.lanmenia.app.ui.fuel.list.adapter.items.HeaderItem
import com.lanmenia.app.ui.menu_behaviour.fragments.map.BehaviorMapContractView
import com.lanmenia.app.ui.menu_behaviour.fragments.map.domain.CarBehaviorEventsUseCase
import com.lanmenia.app.ui.menu_behaviour.fragments.map.domain.DriversBehaviorEventsUseCase
import com.lanmenia.app.ui.menu_behaviour.fragments.map.domain.MetricUseCase
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.Base
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.BehaviorEventsRequestValues
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.BehaviorEventsResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.DataCategory
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.DriverDetail
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.utils.DateUtil
import com.lanmenia.app.utils.MarkerIconGenerator
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import retrofit2.Retrofit
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * The class is its own map-ready, list-click and date-set listener, so the view and showDatePicker
 * can pass this object straight to those callbacks.
 */
class BehaviorMapViewModel(
    private val contractView: BehaviorMapContractView,
    private val loginManager: LoginManager,
    private val retrofit: Retrofit,
    private val apiErrorHandler: ApiErrorHandler,
    private val iconGenerator: MarkerIconGenerator
) : ViewModel(), OnMapReadyCallback, BaseItemClickListener,
    DatePickerDialog.OnDateSetListener
{

    // toggleFullScreen reads the value with !!, so init must publish false before any map click
    // can happen.
    private val fullScreenMode = BehaviorSubject.create<Boolean>()
    private val dateText = BehaviorSubject.create<String>()
    private val nextButtonState = BehaviorSubject.create<Boolean>()
    private val listData = BehaviorSubject.create<List<BaseAdapterItem>>()
    private val filterSubtitle = BehaviorSubject.create<String>()
    private val filterTitle = BehaviorSubject.create<Int>()
    // Starts true in init and turns false when the first car data arrives or an events request
    // ends.
    private val loadingState = BehaviorSubject.create<Boolean>()
    // Creation time is the latest selectable day: it bounds the date picker and disables Next on
    // that day.
    private val maxDate = Calendar.getInstance()
    private val currentDate = Calendar.getInstance()
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    private val driversList = ArrayList<DriverDetail>()
    // Closed at the end of loadDriversFromDb, which runs once from init, so this instance serves
    // only that one query.
    private val realm = Realm.getDefaultInstance()
    // These type strings are written to loginManager by storeId and compared again in
    // selectInitialItem.
    private val typeCar = "car"
    private val typeDriver = "driver"

    private var autoAnimate = false
    // setCarId and setDriverId clear both ids first, so at most one of these is non-blank; an
    // empty string means nothing is selected.
    private var carId = ""
    private var driverId = ""

    // The UserService is created on the first metrics request and reused for every later one.
    private val userServiceLazy = lazy {
        retrofit.create(UserService::class.java)
    }

    private val useCaseHandler = UseCaseHandler.getInstance()
    // Every point drawn for the current response; animateToBounds fits the camera to these points.
    private val mapItems = ArrayList<LatLng>()
    private val animateCallback = AnimateCallback()
    // Builds the start and end of the requested day.
    private val apiDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val carDataList = ArrayList<Detail>()
    // Last accepted response; onMapReady draws it if it came before the map, and onItemClick looks
    // up scoreboard metrics in it.
    private var rawData: BehaviorEventsResponse? = null
    private var googleMap: GoogleMap? = null
    // Counts the events requests; only the answer to the last one is shown
    private var eventsRequests = 0

    // Drivers come from the local database at once, while cars come later through onCarData.
    init {
        loadDriversFromDb()
        fullScreenMode.onNext(false)
        // The map opens on the previous day
        currentDate.add(Calendar.DATE, -1)
        updateDatesText()
        updateNextButtonState()
        loadingState.onNext(true)
        autoAnimate = true
        carId = ""
        driverId = ""
    }

    // A tap on the map switches full-screen mode.
    private fun setupMapListeners() {
        googleMap?.setOnMapClickListener {
            toggleFullScreen()
        }
        googleMap?.setOnMyLocationButtonClickListener(MyLocationButtonClickListener)
        googleMap?.setOnCameraMoveStartedListener { reason ->
            // A camera move made by the user turns automatic animation off
            autoAnimate = reason != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
        }
        // Animates the paddings from 0 up to the view's top and bottom margins, so the map starts
        // in normal mode.
        animateMapPaddings(false)
    }

    // carId is checked before driverId in both whens. With nothing selected no request is made and
    // the loading flag is left as it is.
    private fun loadEvents() {
        val useCase = when {
            carId.isNotBlank() -> CarBehaviorEventsUseCase(retrofit.create(CarService::class.java))
            driverId.isNotBlank() -> DriversBehaviorEventsUseCase(retrofit.create(DriversService::class.java))
            else -> null
        }
        if (useCase != null) {
            val requestValues = BehaviorEventsRequestValues(
                loginManager.getUserId(),
                when {
                    carId.isNotBlank() -> carId
                    driverId.isNotBlank() -> driverId
                    else -> null
                } ?: return,
                formatStartDate(),
                formatEndDate(),
                loginManager.getToken()
            )

            loadingState.onNext(true)
            // Each request takes the next number; onSuccess compares it with the counter, so with
            // requests 3 and 4 in flight only the answer to 4 is drawn.
            val request = ++eventsRequests

            useCaseHandler.execute(useCase, requestValues, object : UseCase.UseCaseCallback<ApiResponse<BehaviorEventsResponse>> {
                override fun onSuccess(response: ApiResponse<BehaviorEventsResponse>) {
                    // A late answer of an earlier day or selection is dropped
                    if (request != eventsRequests) return
                    rawData = response.data
                    // Without a map the response waits in rawData until onMapReady draws it.
                    if (googleMap != null) {
                        populateNewEvents(response.data)
                    }
                    loadingState.onNext(false)
                }

                override fun onError(error: Throwable?) {
                    apiErrorHandler.handleException(error)
                    loadingState.onNext(false)
                }
            })
        }
    }

    // Called before a new id is set, so a car and a driver are never both selected.
    private fun clearSelectedIds() {
        carId = ""
        driverId = ""
    }

    // The type and id stored by storeId are reused if that driver or car is still in the lists.
    // Otherwise the first driver is taken, then the first car. For example, a stored car id
    // missing from carDataList with one driver loaded selects that driver. With both lists empty
    // nothing is selected.
    private fun selectInitialItem() {
        val type = loginManager.getType()
        val id = loginManager.getId()
        val canSelectSpecific = when (type) {
            typeDriver -> driversList.any { it.uid == id }
            typeCar -> carDataList.any { it.id == id }
            else -> false
        }
        if (canSelectSpecific) {
            when (type) {
                typeDriver -> setDriverId(id)
                typeCar -> setCarId(id)
            }
        } else {
            when {
                driversList.isNotEmpty() -> setDriverId(driversList[0].uid)
                carDataList.isNotEmpty() -> setCarId(carDataList[0].id)
            }
        }
    }

    // The new mode goes to animateMapPaddings; true animates both paddings down to 0.
    private fun toggleFullScreen() {
        fullScreenMode.onNext(!fullScreenMode.value!!)
        animateMapPaddings(fullScreenMode.value!!)
    }

    private fun updateDatesText() {
        dateText.onNext(dateFormat.format(currentDate.time))
    }

    // Realm objects are copied into plain DriverDetail values before close, because managed
    // results cannot be read after their Realm is closed.
    private fun loadDriversFromDb() {
        val realmDrivers = realm.where(DriverRealm::class.java).findAll()
        driversList.clear()
        driversList.addAll(realmDrivers.map { mappedDriver ->
            DriverDetail(mappedDriver.id, mappedDriver.name)
        })
        realm.close()
    }

    fun observeDatesText() : Observable<String> {
        return dateText
    }

    fun observeFilterTitle() : Observable<Int> {
        return filterTitle
    }

    fun observeFilterSubtitle() : Observable<String> {
        return filterSubtitle
    }

    fun observeFullScreenMode() : Observable<Boolean> {
        return fullScreenMode
    }

    fun getApiErrorHandler(): ApiErrorHandler {
        return apiErrorHandler
    }

    fun getCarCount(): Int {
        return carDataList.size
    }

    // Only the year, month and day change, and that day's events load. The time of day is
    // ignored later because formatStartDate and formatEndDate reset it.
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        currentDate.set(Calendar.YEAR, year)
        currentDate.set(Calendar.MONTH, monthOfYear)
        currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        updateDatesText()
        updateNextButtonState()
        loadEvents()
    }

    fun getDriverCount(): Int {
        return driversList.size
    }

    fun getRetrofit(): Retrofit {
        return retrofit
    }

    fun observeListData(): Observable<List<BaseAdapterItem>> {
        return listData
    }

    fun observeLoadingState(): Observable<Boolean> {
        return loadingState
    }

    fun observeNextButtonState(): Observable<Boolean> {
        return nextButtonState
    }

    // The chosen day comes back through onDateSet on this object.
    fun showDatePicker() {
        contractView.showDatesDialog(currentDate, maxDate, this)
    }

    // There is no bound check here; nextButtonState turns false once the day reaches maxDate.
    fun onNextClicked() {
        currentDate.add(Calendar.DATE, 1)
        updateDatesText()
        updateNextButtonState()
        loadEvents()
    }

    fun onPrevClicked() {
        currentDate.add(Calendar.DATE, -1)
        updateDatesText()
        updateNextButtonState()
        loadEvents()
    }

    // Next is enabled while DateUtil.isSameDay reports that currentDate and maxDate differ.
    private fun updateNextButtonState() {
        nextButtonState.onNext(!DateUtil.isSameDay(currentDate, maxDate))
    }

    // Works on a copy so currentDate keeps its time; a currentDate of 14:30 gives that day at
    // 23:59:59, and formatStartDate gives 00:00:00.
    private fun formatEndDate(): String {
        val desiredDate = Calendar.getInstance()
        desiredDate.timeInMillis = currentDate.timeInMillis
        desiredDate.set(Calendar.HOUR_OF_DAY, 23)
        desiredDate.set(Calendar.MINUTE, 59)
        desiredDate.set(Calendar.SECOND, 59)
        return apiDateFormat.format(desiredDate.timeInMillis)
    }

    private fun formatStartDate(): String {
        val desiredDate = Calendar.getInstance()
        desiredDate.timeInMillis = currentDate.timeInMillis
        desiredDate.set(Calendar.HOUR_OF_DAY, 0)
        desiredDate.set(Calendar.MINUTE, 0)
        desiredDate.set(Calendar.SECOND, 0)
        return apiDateFormat.format(desiredDate.timeInMillis)
    }

    // Events load even for an id missing from carDataList, but then the filter texts, the stored
    // selection and the metrics stay unchanged.
    fun setCarId(carId: String) {
        clearSelectedIds()
        this.carId = carId
        loadEvents()
        carDataList.firstOrNull { it.id == carId }?.let { car ->
            updateFilterSubtitle(car.displayName)
            updateFilterTitle(R.string.behavior_select_car)
            storeId(typeCar, carId)
        }
    }

    // Same flow as setCarId, matched against the drivers loaded from the database.
    fun setDriverId(driverId: String) {
        clearSelectedIds()
        this.driverId = driverId
        loadEvents()
        driversList.firstOrNull { it.uid == driverId }?.let { driver ->
            updateFilterSubtitle(driver.name)
            updateFilterTitle(R.string.behavior_select_driver)
            storeId(typeDriver, driverId)
        }
    }

    private fun updateFilterSubtitle(text: String) {
        filterSubtitle.onNext(text)
    }

    // Does nothing before the first accepted response or for an id not in its scoreboard. A
    // selected driver takes priority over a car. currentDate is passed as both start and end time,
    // and a null metric title becomes an empty string.
    override fun onItemClick(id: String) {
        rawData?.let { data ->
            data.scoreBoard?.find { it.id == id }?.let { metric ->
                val entityId = if (driverId.isNotBlank()) {
                    driverId
                } else {
                    carId
                }
                val entityType = if (driverId.isNotBlank()) {
                    BehaviorEventActivity.TYPE_DRIVER
                } else {
                    BehaviorEventActivity.TYPE_CAR
                }
                contractView.openEventDetail(
                    metric.title ?: "",
                    entityId,
                    id,
                    entityType,
                    currentDate.timeInMillis,
                    currentDate.timeInMillis
                )
            }
        }
    }

    // Listeners need the map, so they are installed here rather than in init.
    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        setupMapListeners()
        rawData?.let { data ->
            populateNewEvents(data)
        }
    }

    // Two animators run side by side, one for the top padding and one for the bottom. zip pairs
    // their values by position, so a pair is only emitted once both have produced that many
    // updates. The pairs are applied to the map on the main thread. For full screen the top goes
    // from passTopMargin to 0; normal mode runs the reverse. Without a map nothing happens.
    private fun animateMapPaddings(fullScreen: Boolean) {
        val map = googleMap ?: return
        val topPaddingStart = if (fullScreen) contractView.passTopMargin() else 0
        val topPaddingEnd = if (fullScreen) 0 else contractView.passTopMargin()
        val bottomPaddingStart = if (fullScreen) contractView.passBottomMargin() else 0
        val bottomPaddingEnd = if (fullScreen) 0 else contractView.passBottomMargin()
        val topSubject = PublishSubject.create<Int>()
        val topAnimator = ValueAnimator.ofInt(topPaddingStart, topPaddingEnd)
        topAnimator.addUpdateListener(AnimatorUpdate(topSubject))
        topAnimator.addListener(AnimatorEnd(topSubject))
        val bottomSubject = PublishSubject.create<Int>()
        val bottomAnimator = ValueAnimator.ofInt(bottomPaddingStart, bottomPaddingEnd)
        bottomAnimator.addUpdateListener(AnimatorUpdate(bottomSubject))
        bottomAnimator.addListener(AnimatorEnd(bottomSubject))
        Observable.zip(topSubject, bottomSubject, PaddingZip).observeOn(AndroidSchedulers.mainThread()).subscribe(
            PaddingSubscriber(map)
        )
        topAnimator.start()
        bottomAnimator.start()
    }

    // The API takes a numeric id, so "12" is sent as 12 and an id that does not parse as an Int
    // skips the metrics request.
    private fun loadMetricData(type: String, id: String) {
        val intId = id.toIntOrNull() ?: return
        useCaseHandler.execute(
            MetricUseCase(userService()),
            MetricUseCase.Params(
                loginManager.getUserId(),
                type,
                intId
            ),
            MetricCallback()
        )
    }

    private fun userService() : UserService {
        return userServiceLazy.value
    }

    // A null or empty scoreboard shows one empty-state item. Otherwise the list is a header
    // followed by one item per metric, in response order.
    private fun populateEventList(metrics: List<Metric>?) {
        val adapterItems = ArrayList<BaseAdapterItem>()
        if (metrics == null || metrics.isEmpty()) {
            val emptyState = EmptyStateItem(R.string.behavior_empty_period_title, null, R.drawable.img_behavior_empty)
            adapterItems.add(emptyState)
        } else {
            adapterItems.add(HeaderItem(R.string.behavior_map_events))
            metrics.forEach { metric ->
                adapterItems.add(MetricItem(metric))
            }
        }
        listData.onNext(adapterItems)
    }

    // Persists the selection that selectInitialItem reads back, then loads the metrics for it.
    private fun storeId(type: String, id: String) {
        loginManager.setType(type)
        loginManager.setId(id)
        loadMetricData(type, id)
    }

    private fun updateFilterTitle(titleRes: Int) {
        filterTitle.onNext(titleRes)
    }

    // Clears every marker and line from the previous response before drawing the route, then each
    // event group, so the camera fits only the new points.
    private fun populateNewEvents(data: BehaviorEventsResponse) {
        googleMap?.clear()
        mapItems.clear()
        mapItems.addAll(drawRoute(data.base))
        data.groups?.forEach { group ->
            mapItems.addAll(drawEventGroup(group))
        }
        populateEventList(data.scoreBoard)
        animateToBounds(mapItems)
    }

    // Skipped when empty because LatLngBounds.Builder.build throws without any included point;
    // otherwise the camera moves over 400 ms with a 10dp edge padding converted to pixels.
    private fun animateToBounds(mapItems: List<LatLng>) {
        if (mapItems.isEmpty()) return
        val builder = LatLngBounds.Builder()
        mapItems.forEach { builder.include(it) }
        googleMap?.animateCamera(
            CameraUpdateFactory.newLatLngBounds(
                builder.build(),
                contractView.passDimensionPixelSize(R.dimen.dp_10)
            ),
            400,
            animateCallback
        )
    }

    // The server color lacks the leading "#"; a value that is not a valid color makes
    // Color.parseColor throw. The coordinates of all base events are joined into one polyline, and
    // its points are returned for the camera bounds.
    private fun drawRoute(base: Base?): List<LatLng> {
        base ?: return emptyList()
        val options = PolylineOptions()
        options.color(Color.parseColor("#" + base.color))
        base.baseEvents?.forEach { baseEvent ->
            baseEvent.coords?.forEach { coord ->
                options.add(LatLng(coord.lat, coord.lng))
            }
        }
        googleMap?.addPolyline(options)
        return options.points
    }

    // An event with null coords is skipped. One coordinate becomes a circle marker tagged with the
    // event id. Any other count, including zero, becomes a polyline, and a zero-point line adds
    // nothing to the returned list.
    private fun drawEventGroup(group: DataCategory): List<LatLng> {
        val addedList = ArrayList<LatLng>()
        val color = Color.parseColor("#" + group.color)
        group.events?.forEach { event ->
            event.coords?.let {
                // A single point is shown as a marker, more points as a line
                if (it.size == 1) {
                    val markerOptions = MarkerOptions()
                    markerOptions.icon(iconGenerator.createCircleIcon(color))
                    val latlng = LatLng(it[0].lat, it[0].lng)
                    markerOptions.position(latlng)
                    val marker = googleMap?.addMarker(markerOptions)
                    marker?.tag = event.id
                    addedList.add(latlng)
                } else {
                    val options = PolylineOptions()
                    options.color(color)
                    it.forEach { coord ->
                        val latlng = LatLng(coord.lat, coord.lng)
                        options.add(latlng)
                        addedList.add(latlng)
                    }
                    googleMap?.addPolyline(options)
                }
            }
        }
        return addedList
    }

    // The list is replaced on every call, but the loading flag and the initial selection run only
    // when the list was empty before. That covers the first data and any call after an empty list.
    // A null wrapper is ignored.
    fun onCarData(carData: CarDataWrapper?) {
        if (carData == null) return
        val noInitialData = carDataList.isEmpty()
        carDataList.clear()
        carDataList.addAll(carData.dataList)
        if (noInitialData) {
            loadingState.onNext(false)
            selectInitialItem()
        }
    }
}
