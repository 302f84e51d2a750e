/*
 * Backs a behaviour detail screen for one driver or one car over a date window, turning a server
 * response into a list of adapter items. The start and end calendars hold the window. The Next and
 * Previous actions and the date dialog callback shift or replace them, then call fetchData, which
 * picks the cached response, the driver request or the car request. It maps the result to items
 * and pushes them into listData on the main thread. BehaviorSubjects expose the list, the loading
 * flag, the date label and the Next arrow state, replaying the last value to new subscribers.
 * onCarData must supply the car list before a response is mapped, or the car lookups in the header
 * find nothing.
 */
package com.lanmenia.app.ui.behavior_detail.domain.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.interfaces.SelectDatePeriodResult
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.BehaviorDetailContract
import com.lanmenia.app.ui.behavior_detail.components.items.BehaviorDetailHeaderItem
import com.lanmenia.app.ui.behavior_detail.list.items.EmptyStateItem
import com.lanmenia.app.ui.behavior_detail.components.items.GradeHistoryItem
import com.lanmenia.app.ui.behavior_detail.components.items.MetricItem
import com.lanmenia.app.ui.behavior_detail.components.items.PerformanceItem
import com.lanmenia.app.ui.behavior_detail.components.usecase.BehaviorDetailCarUseCase
import com.lanmenia.app.ui.behavior_detail.components.usecase.BehaviorDetailDriverUseCase
import com.lanmenia.app.ui.behavior_detail.domain.model.BehaviorDetailRequestValues
import com.lanmenia.app.ui.behavior_detail.domain.model.BehaviorDetailResponse
import com.lanmenia.app.ui.behavior_event.BehaviorEventActivity
import com.lanmenia.app.ui.fuel.list.adapter.items.HeaderItem
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.components.items.BehaviorSummaryItem
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.settings_notification.items.SpacerItem
import com.lanmenia.app.utils.CarIconMapper
import com.lanmenia.app.utils.DateUtil
import com.lanmenia.app.utils.SearchUtils
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import logging.log.Logger

/**
 * type 0 selects driver requests and the driver header. Any other value selects car requests and
 * the car header. startMillis and endMillis are copied as given, not snapped to day bounds.
 */
class BehaviorDetailViewModel (
    private val driversService: DriversService,
    private val carService: CarService,
    private val loginManager: LoginManager,
    startMillis: Long,
    endMillis: Long,
    private val driverId: Int,
    // Set again by each new activity that gets this kept view model, as after a rotation
    var view: BehaviorDetailContract.View,
    var apiErrorHandler: ApiErrorHandler,
    private val type: Int
): ViewModel() {

    /**
     * Last successful response, written in the request callbacks before emitting. fetchData reuses
     * it as a cache, and handleItemClick searches its metrics.
     */
    private var rawData: BehaviorDetailResponse? = null

    private val useCaseHandler: UseCaseHandler = UseCaseHandler.getInstance()
    /**
     * As a BehaviorSubject it hands the latest list to a view that subscribes again, such as after
     * a rotation.
     */
    private val listData = BehaviorSubject.create<MutableList<BaseAdapterItem>>()
    /**
     * Goes true when a network observable is subscribed and false when its callback arrives.
     * Replaying cached data leaves it untouched.
     */
    private val loadingState = BehaviorSubject.create<Boolean>()

    private val startCalendar = Calendar.getInstance()
    private val endCalendar = Calendar.getInstance()
    /**
     * Today at 23:59:59.999, fixed in init and never moved later, so it stays the upper limit for
     * Next for the life of this view model.
     */
    private val maxCalendar = Calendar.getInstance()
    private val nextButtonEnabled = BehaviorSubject.create<Boolean>()

    private val datesText = BehaviorSubject.create<String>()

    /**
     * Filled only by onCarData and searched by the two car lookups that build the header.
     */
    private val carData = mutableListOf<Detail>()

    /**
     * The init block runs after the fields declared above it, so the calendars and subjects
     * already exist. Fields declared below it, such as the listener, the observables and request,
     * are not yet set here.
     */
    init {
        // On a fresh Calendar this gives today's end in the default time zone.
        setToEnd(maxCalendar)

        startCalendar.setTimeInMillis(startMillis)
        endCalendar.setTimeInMillis(endMillis)

        // Publishes the arrow and label before any fetch, so the view shows them right away.
        updateNextArrow()
        updateDatesText()
    }

    fun loadingState(): Observable<Boolean> = loadingState
    fun nextButton(): Observable<Boolean> = nextButtonEnabled

    fun onDateSet() {
        // Hands over the live calendars; the chosen range comes back through datesResult.
        view.showDatePeriodDialog(startCalendar, endCalendar, datesResult)
    }

    fun onNextPeriod() {
        // Checked here as well, since a call can arrive whatever the button state is.
        if (canDoNext()) {
            // Day ranges run from 00:00:00.000 to 23:59:59.999, so adding 1 gives the full span.
            // For one day it is 86_399_999 + 1 = 86_400_000, and both ends move by that many
            // calendar days (a daylight saving hour aside) to the next day's midnight and 23:59:59.999.
            val diff = endCalendar.timeInMillis - startCalendar.timeInMillis + 1
            Logger.debug("onNextPeriod $diff")
            DateUtil.shiftByDays(startCalendar, endCalendar, diff)
            // forced = true so the cached response for the old window is not reused.
            fetchData(true)
        }
    }

    /**
     * Unlike Next there is no lower bound, so going back is always allowed.
     */
    fun onPrevPeriod() {
        val diff = endCalendar.timeInMillis - startCalendar.timeInMillis + 1
        Logger.debug("onPrevPeriod $diff")
        DateUtil.shiftByDays(startCalendar, endCalendar, -diff)
        fetchData(true)
    }

    fun start() {
        fetchData(false)
    }

    private fun canDoNext(): Boolean {
        // No +1 here, so projectedEnd lands 1 ms before the shifted end. With a one-day window ending
        // yesterday at 23:59:59.999, projectedEnd is today at 23:59:59.998, which is at or before
        // maxCalendar, so Next is allowed. With a window ending today, it is not.
        val diff = endCalendar.timeInMillis - startCalendar.timeInMillis

        // A copy, so the check leaves endCalendar unchanged.
        val projectedEnd = Calendar.getInstance()
        projectedEnd.time = endCalendar.time
        projectedEnd.timeInMillis += diff

        // Inclusive, so a projected end equal to maxCalendar still counts as allowed.
        return projectedEnd.timeInMillis <= maxCalendar.timeInMillis
    }


    /**
     * Uses the user's date format from loginManager for the request values, unlike the fixed
     * pattern of the label.
     */
    private fun getEnd(): String {
        return formatDate(endCalendar)
    }

    private fun getStart(): String {
        return formatDate(startCalendar)
    }

    private fun updateDatesText() {
        // The label always uses day.month.year with dots, whatever format the requests use.
        val format = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val startText = format.format(startCalendar.time)
        val endText = format.format(endCalendar.time)
        this.datesText.onNext("$startText - $endText")
    }

    private fun updateNextArrow() {
        nextButtonEnabled.onNext(canDoNext())
    }

    fun datesText() : Observable<String> = datesText

    fun getClickListener(): BaseItemClickListener = clickListener
    fun listData(): Observable<MutableList<BaseAdapterItem>> = listData

    private val datesResult = object : SelectDatePeriodResult {
        override fun onDatesSelected(start: Calendar, startChanged: Boolean, end: Calendar, endChanged: Boolean) {
            // If neither end changed, the window and the shown list stay as they are.
            if (startChanged || endChanged) {
                // Start is snapped to midnight and end to 23:59:59.999, which the +1 span math in
                // onNextPeriod relies on. setToStart and setToEnd also change the dialog's own
                // calendars.
                startCalendar.time = setToStart(start).time
                endCalendar.time = setToEnd(end).time
                fetchData(true)
            }
        }
    }

    // Cars are listed as "nr (label)"
    private fun findCarByDisplayName(displayName: String?): Detail? {
        if (displayName != null) {
            for (car in carData) {
                // Exact string match, e.g. nr "AB1" with label "Van" matches only "AB1 (Van)".
                val combined = "${car.nr} (${car.label})"
                if (combined == displayName) {
                    return car
                }
            }
        }
        return null
    }

    /**
     * Returns the first car for which SearchUtils.matches accepts the number. It returns null for
     * a null number, an empty carData or no match.
     */
    private fun findCarByNr(nr: String?): Detail? {
        if (nr != null) {
            for (car in carData) {
                if (SearchUtils.matches(car.nr, nr)) {
                    return car
                }
            }
        }
        return null
    }

    private val clickListener = object : BaseItemClickListener {
        override fun onItemClick(id: String) {
            handleItemClick(id)
        }
    }

    private fun handleItemClick(id: String) {
        Logger.debug("handleItemClick $id")


        // Ids are matched against the last stored response. With no response or no matching metric
        // the click does nothing.
        val metric = rawData?.behavior?.period?.metrics?.find { it.id == id }
        if (metric != null) {
            // Only type 1 opens car events; every other value opens driver events.
            val eventType = if (type == 1) BehaviorEventActivity.TYPE_CAR else BehaviorEventActivity.TYPE_DRIVER
            // The constructor id is passed for both types, together with the current window; a
            // null title becomes "".
            view.openEventDetail(metric.title ?: "", driverId.toString(), id, eventType, startCalendar.timeInMillis, endCalendar.timeInMillis)
        }

    }


    /**
     * Cold observable: each subscription reruns this block and sends a new request. getStart and
     * getEnd are read at that moment, so this one instance serves every window.
     */
    private val driverDataObservable = Observable.create<BehaviorDetailResponse>{ observableEmitter ->
        loadingState.onNext(true)
        useCaseHandler.execute(
            BehaviorDetailDriverUseCase(driversService),
            BehaviorDetailRequestValues(
                driverId,
                loginManager.token,
                getStart(),
                getEnd(),
                loginManager.language
            ),
            object : UseCase.UseCaseCallback<ApiResponse<BehaviorDetailResponse>> {
                override fun onSuccess(response: ApiResponse<BehaviorDetailResponse>) {
                    // A disposed emitter means a newer fetch replaced this one. The answer is
                    // dropped and rawData keeps its value.
                    if (observableEmitter.isDisposed) return
                    loadingState.onNext(false)
                    // Stored before emitting, so later clicks and cache hits see this response.
                    rawData = response.data
                    observableEmitter.onNext(response.data)
                    observableEmitter.onComplete()
                }

                override fun onError(e: Throwable?) {
                    loadingState.onNext(false)
                    // tryOnError does not throw when the subscriber is already gone. A null error
                    // is replaced with a plain Throwable so the stream still fails.
                    observableEmitter.tryOnError(e ?: Throwable())
                }
            })
    }

    /**
     * Same flow as driverDataObservable, but via carService, still sending the constructor id as
     * the first request value.
     */
    private val carDataObservable = Observable.create<BehaviorDetailResponse>{ observableEmitter ->
        loadingState.onNext(true)
        useCaseHandler.execute(
                BehaviorDetailCarUseCase(carService),
                BehaviorDetailRequestValues(
                        driverId,
                        loginManager.token,
                        getStart(),
                        getEnd(),
                        loginManager.language
                ),
                object : UseCase.UseCaseCallback<ApiResponse<BehaviorDetailResponse>> {
                    override fun onSuccess(response: ApiResponse<BehaviorDetailResponse>) {
                        if (observableEmitter.isDisposed) return
                        loadingState.onNext(false)
                        rawData = response.data
                        observableEmitter.onNext(response.data)
                        observableEmitter.onComplete()
                    }

                    override fun onError(e: Throwable?) {
                        loadingState.onNext(false)
                        observableEmitter.tryOnError(e ?: Throwable())
                    }
                })
    }

    /**
     * Mutates and returns the same calendar, so calls can be nested in assignments.
     */
    private fun setToEnd(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar
    }

    private fun setToStart(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    // The last fetch's subscription; a new fetch disposes it, so a late answer of an earlier period is
    // dropped
    private var request: Disposable? = null

    private fun fetchData(forced: Boolean) {

        val cachedData = rawData
        // The cached response is reused only for unforced calls, as from start(), while no request
        // for a new period runs. Every date change passes forced = true and refetches.
        val observable = if (cachedData != null && !forced && request?.isDisposed != false) {
            // Replays the cache without touching loadingState.
            Observable.just(cachedData)
        } else if (type == 0){
            Logger.debug("Type is driver")
            driverDataObservable
        } else {
            Logger.debug("Type is car")
            carDataObservable
        }


        // Disposing first stops an older request from emitting into listData after this one.
        request?.dispose()
        // subscribeOn starts the create block on an io thread, and observeOn moves results to the
        // main thread for listData.
        request = observable.subscribeOn(Schedulers.io())
            .map {
                    toBaseAdapterItems(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn {
                apiErrorHandler.handleException(it)
                mutableListOf()
            }
            .subscribe({
                    items -> listData.onNext(items)
            })

        // Label and arrow are refreshed as soon as the fetch starts, not when the response
        // arrives.
        updateDatesText()
        updateNextArrow()

    }

    private fun formatDate(calendar: Calendar): String {
        return DateUtil.format(calendar.time, loginManager.getDateFormat())
    }

    /**
     * Order: header, spacer, then grade history with a spacer when present. After that comes
     * either an empty state, which ends the list, or the summary, a spacer, the metrics block and
     * the performance item.
     */
    private fun toBaseAdapterItems(rawData: BehaviorDetailResponse): MutableList<BaseAdapterItem> {
        val items = mutableListOf<BaseAdapterItem>()

        var headerTitle = ""
        val drivenCars: String
        val headerIcon: Int?
        val headerRightIcon: Int?
        val headerRightText: Int?
        if (type == 0) {
            headerTitle = rawData.fullname ?: ""
            val drivenCarsBuilder = StringBuilder()
            rawData.behavior?.period?.drivenCars?.let {
                for (c in it) {
                    // Comma only once the builder holds non-blank text. ["A", "B"] gives "A, B",
                    // while a blank first entry gets no comma after it.
                    if (drivenCarsBuilder.isNotBlank()) {
                        drivenCarsBuilder.append(", ")
                    }
                    drivenCarsBuilder.append(c)
                }
            }
            drivenCars = drivenCarsBuilder.toString()
            // The first driven car is looked up in its "nr (label)" form; with no match the icon
            // mapper receives null.
            headerRightIcon = CarIconMapper.getIconResource(findCarByDisplayName(rawData.behavior?.period?.drivenCars?.firstOrNull())?.icon)
            headerRightText = rawData.behavior?.overall?.driverCount
            headerIcon = R.drawable.ic_maintenance_person
        } else {
            // In the car branch, fullname is treated as the car number.
            val car = findCarByNr(rawData.fullname)

            // The title stays "" when no car matches or its displayName is null.
            car?.displayName?.let {
                headerTitle = it
            }

            headerIcon = CarIconMapper.getIconResource(car?.icon)
            val drivenCarsBuilder = StringBuilder()
            rawData.behavior?.period?.drivenDrivers?.let {
                for (c in it) {
                    if (drivenCarsBuilder.isNotBlank()) {
                        drivenCarsBuilder.append(", ")
                    }
                    drivenCarsBuilder.append(c)
                }
            }
            drivenCars = drivenCarsBuilder.toString()
            headerRightText = rawData.behavior?.overall?.vehicleCount
            headerRightIcon = R.drawable.ic_maintenance_person
        }

        items.add(
            BehaviorDetailHeaderItem(
                headerTitle,
                headerIcon,
                drivenCars,
                headerRightIcon,
                rawData.phone,
                rawData.photo,
                rawData.behavior?.overall,
                headerRightText ?: 0
            )
        )

        // Each spacer gets its own id string, margin1 to margin4.
        items.add(SpacerItem("margin1", view.passDimensionPixelSize(R.dimen.dp_16), null))

        rawData.behavior?.gradeHistory?.let {
            if (it.isNotEmpty()) {
                items.add(GradeHistoryItem(it))
                items.add(SpacerItem("margin2", view.passDimensionPixelSize(R.dimen.dp_16), null))
            }
        }

        val grade = rawData.behavior?.period?.grade
        // A null or blank period grade counts as an empty period, and everything after the empty
        // state is skipped.
        if (grade.isNullOrBlank()) {
            items.add(EmptyStateItem(R.string.behavior_empty_period_title, R.string.behavior_empty_period_subtitle, R.drawable.img_behavior_empty))
            return items
        }

        // Driven cars for a driver, driven drivers for a car, passed as the names list of the
        // summary.
        val drivenCarsArray = if (type == 0) {
            rawData.behavior?.period?.drivenCars
        } else {
            rawData.behavior?.period?.drivenDrivers
        }


        items.add(
            BehaviorSummaryItem(
                rawData.behavior?.period?.grade,
                rawData.behavior?.period?.value,
                view.passString(R.string.behavior_dr_average_score),
                drivenCarsArray,
                rawData.behavior?.period?.place,
                "",
                0,
                startCalendar.timeInMillis,
                endCalendar.timeInMillis,
                type
            )
        )

        items.add(SpacerItem("margin3", view.passDimensionPixelSize(R.dimen.dp_16), null))

        // The ratings header is added whenever metrics is non-null, even for an empty list.
        rawData.behavior?.period?.metrics?.let {
            items.add(HeaderItem(R.string.behavior_dr_driver_ratings))
            for (metric in it) {
                items.add(MetricItem(metric))
            }
            items.add(SpacerItem("margin4", view.passDimensionPixelSize(R.dimen.dp_16), null))
        }

        rawData.behavior?.period?.performance?.let {
            items.add(PerformanceItem(it))
        }

        return items
    }

    /**
     * Takes type before view but passes it last, matching the view model constructor order.
     */
    class Factory(
        private val driversService: DriversService,
        private val carService: CarService,
        private val loginManager: LoginManager,
        private val startMillis: Long,
        private val endMillis: Long,
        private val driverId: Int,
        private val type: Int,
        private val view: BehaviorDetailContract.View,
        private val apiErrorHandler: ApiErrorHandler
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BehaviorDetailViewModel(driversService, carService, loginManager, startMillis, endMillis, driverId, view, apiErrorHandler, type) as T
    }

    /**
     * Replaces the list but does not remap the current items. New car icons and titles appear only
     * on the next mapping.
     */
    fun onCarData(data: CarDataWrapper) {
        carData.clear()
        carData.addAll(data.dataList)
    }

}
