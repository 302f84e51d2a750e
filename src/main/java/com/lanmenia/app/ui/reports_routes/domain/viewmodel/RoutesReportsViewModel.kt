/*
 * Drives a routes report screen: the selected period and vehicle IDs live in BehaviorSubjects,
 * routes are loaded through a use case after vehicle details arrive, and the routes are then
 * filtered by vehicle into filteredData. Each filteredData value is mapped to adapter items,
 * filtered by the search phrase, given a leading summary and pushed to listData. Period changes
 * only mark dateRefreshSubject, and the reload waits until filterState turns false. The view must
 * feed carDataObserver before any network load can start, and subscribing to listData() triggers
 * the first load. All subscriptions go into one CompositeDisposable that onCleared clears.
 */
package com.lanmenia.app.ui.reports_routes.domain.viewmodel

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.databinding.ObservableField
import android.view.View

import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.interfaces.ContainerClickListener
import com.lanmenia.app.interfaces.MultiOptionResult
import com.lanmenia.app.interfaces.SelectDatePeriodResult
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.ReportsService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.reports_routes.RoutesReportsContract
import com.lanmenia.app.ui.reports_routes.data.usecase.ReportsRoutesUseCase
import com.lanmenia.app.ui.reports_routes.domain.holders.PlaceholderItem
import com.lanmenia.app.ui.reports_routes.domain.holders.ReportRouteItem
import com.lanmenia.app.ui.reports_routes.domain.holders.SummaryItem
import com.lanmenia.app.ui.reports_routes.domain.model.ReportRoute
import com.lanmenia.app.ui.reports_routes.domain.model.ReportRouteDetail
import com.lanmenia.app.ui.reports_routes.domain.model.ReportsRoutesResponse
import com.lanmenia.app.ui.reports_routes.domain.model.SummaryData
import com.lanmenia.app.ui.settings_notification.items.SpacerItem
import com.lanmenia.app.ui.settings_notification.model.MultiOption
import com.lanmenia.app.utils.DateUtil

import draugiemgroup.mapon.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.Pair

import retrofit2.Retrofit

class RoutesReportsViewModel(loginManager: LoginManager, retrofit: Retrofit, view: RoutesReportsContract.View, apiErrorHandler: ApiErrorHandler): ViewModel() {

    /**
     * Holds every subscription, including a new one added on each startMappingStream and
     * reloadRoutes call.
     */
    private val disposable:CompositeDisposable = CompositeDisposable()

    /**
     * Vehicle details that are attached to each route. findDetailFor reads only the latest value,
     * so the routes are loaded from the network once this has emitted.
     */
    private val carDataSubject = BehaviorSubject.create<List<Detail>>()

    /**
     * The last network result joined with vehicle details. When it is empty, reloadRoutes goes to
     * the network. It is cleared and refilled in place, so itemClick and createOptions read the
     * same instance that was emitted.
     */
    private var rawRoutesData:MutableList<ReportRouteDetail> = mutableListOf()

    /**
     * True while a network request runs, and false after success or error; it is exposed by
     * loading().
     */
    private val loadingState = BehaviorSubject.create<Boolean>()

    /**
     * Both bounds are seeded in init and read with !! elsewhere; start is held at 00:00:00 and end
     * at 23:59:59.
     */
    private val calendarStartSubject = BehaviorSubject.create<Calendar>()
    private val calendarEndSubject = BehaviorSubject.create<Calendar>()
    /**
     * Car IDs as strings. Without a value, reloadRoutes lets every route through; the first
     * network load fills it with all loaded IDs.
     */
    private val selectedVehiclesSubject = BehaviorSubject.create<List<String>>()
    /**
     * True while the filter panel is open; a false emission runs the reload check in init.
     */
    private val filterState = BehaviorSubject.create<Boolean>()

    val apiErrorHandler: ApiErrorHandler = apiErrorHandler

    /**
     * Text for data binding, set from the subscriptions in init.
     */
    val dateSubtitleBound = ObservableField<String>("")
    val vehicleSubtitleBound = ObservableField<String>("")
    val filterTitleBound = ObservableField<String>("")
    val vehicleFilterCount = ObservableField<String>("")

    private val useCaseHandler: UseCaseHandler = UseCaseHandler.getInstance()

    val loginManager: LoginManager = loginManager

    val retrofit: Retrofit = retrofit

    val view: RoutesReportsContract.View = view

    /**
     * The final adapter list: the summary at index 0, a spacer at index 1, then the route items.
     */
    private val listData: BehaviorSubject<MutableList<BaseAdapterItem>> = BehaviorSubject.create()
    /**
     * listData wrapped so that each new subscriber triggers reloadRoutes(false).
     */
    private val listDataOnSubscribe: Observable<MutableList<BaseAdapterItem>>
    /**
     * Set to true only when more than 100 routes are being mapped, and reset when mapping ends or
     * fails.
     */
    private val listLoadingState = BehaviorSubject.create<Boolean>()

    /**
     * Routes after the vehicle filter but before the search filter; every emission reruns the
     * mapping, and addSummary totals these routes.
     */
    private val filteredData = BehaviorSubject.create<List<ReportRouteDetail>>()

    /**
     * Set to true by each period emission and to false after a successful load; when the panel
     * closes, a true value forces a network reload.
     */
    private val dateRefreshSubject = BehaviorSubject.create<Boolean>()
    /**
     * Seeded with "" in init because the mapping and toBaseAdapterItem read it with !!.
     */
    private val searchPhraseSubject = BehaviorSubject.create<String>()

    /**
     * Create the observable that loads the routes report for the selected period.
     */
    private val routesDataNetworkObservable:Observable<List<ReportRouteDetail>> = Observable.create { e ->
        loadingState.onNext(true)
        // The period is read when the observable is subscribed, not when it is built, so each
        // subscription requests the latest calendars, formatted as for example "yyyy-MM-dd
        // 00:00:00" for the start.
        val service = retrofit.create(ReportsService::class.java)
        useCaseHandler.execute(ReportsRoutesUseCase(service),
                ReportsRoutesUseCase.RequestValues(loginManager.getToken(), formatDate(calendarStartSubject.value!!), formatDate(calendarEndSubject.value!!)),
                object : UseCase.UseCaseCallback<ApiResponse<ReportsRoutesResponse>> {
                    override fun onSuccess(response: ApiResponse<ReportsRoutesResponse>) {
                        // Clearing the refresh flag means a later panel close reloads from cache
                        // unless the period changes again.
                        dateRefreshSubject.onNext(false)
                        loadingState.onNext(false)
                        // Clear-and-refill instead of reassignment keeps the list instance that
                        // other members hold.
                        rawRoutesData.clear()
                        rawRoutesData.addAll(mapWithCarData(response.data.data))
                        // Emits exactly one list and completes, so the flatMap in reloadRoutes
                        // yields a single value.
                        e.onNext(rawRoutesData)
                        e.onComplete()
                    }

                    override fun onError(t: Throwable?) {
                        loadingState.onNext(false)
                        // With a null throwable, nothing is sent downstream.
                        t?.let { e.onError(it) }
                    }
                })
    }

    /**
     * Matches the clicked id against each route's carId as a string and uses the first match;
     * nothing opens when no route matches or its detail is null.
     */
    val itemClick: ContainerClickListener = object: ContainerClickListener {
        override fun onContainerClick(id: String, container: View) {
            val item = rawRoutesData.find { it.reportRoute.carId.toString() == id }
            item?.let {
                val start = calendarStartSubject.value!!
                val end = calendarEndSubject.value!!
                item.detail?.let { detail ->
                    view.openDetail(start, end, detail, item.reportRoute, container)
                }
            }
        }
    }

    /**
     * Only the first non-null wrapper is used, because the observer removes itself before
     * emitting. That emission releases any pending network load and, together with the search
     * phrase, reruns the mapping.
     */
    val carDataObserver: Observer<CarDataWrapper> = object: Observer<CarDataWrapper> {
        override fun onChanged(wrapper: CarDataWrapper?) {
            wrapper?.let {
                view.removeDataObserver(this)
                carDataSubject.onNext(it.dataList)
            }
        }
    }

    private val dateDialogResult = object: SelectDatePeriodResult {
        override fun onDatesSelected(
            start: Calendar,
            startSelected: Boolean,
            end: Calendar,
            endSelected: Boolean
        ) {
            // Only the bounds the user picked are replaced; the given Calendar instances are
            // changed in place by setToStart and setToEnd. No reload happens here; it waits for
            // the panel to close.
            if (startSelected) {
                calendarStartSubject.onNext(setToStart(start))
            }
            if (endSelected) {
                calendarEndSubject.onNext(setToEnd(end))
            }
        }
    }

    private val vehiclesResult = object: MultiOptionResult {
        // Keeps only the keys mapped to true, for example {"5": true, "7": false} gives ["5"]; the
        // reload waits for the panel to close.
        override fun onResult(result: HashMap<String, Boolean>) {
            var list = mutableListOf<String>()
            result.filter { it.value }.forEach {
                list.add(it.key)
            }

            //A toList method will return a new list.
            selectedVehiclesSubject.onNext(list.toList())
        }
    }

    init {

        // Both subjects hold a value before combineLatest below, so periods emits as soon as it is
        // subscribed.
        calendarStartSubject.onNext(setToStart(Calendar.getInstance()))
        calendarEndSubject.onNext(setToEnd(Calendar.getInstance()))

        // share lets both title subscriptions below use one combineLatest.
        val periods = Observable.combineLatest(calendarStartSubject, calendarEndSubject, CalendarPairZipper)
                .observeOn(AndroidSchedulers.mainThread()).share()

        // Every period emission marks the data as stale, so the next panel close goes to the
        // network.
        disposable.add(periods.map { return@map toFilterTitle(it) }.subscribe {
            dateRefreshSubject.onNext(true)
            dateSubtitleBound.set(it)
        })


        // Shows the number of selected IDs plus a localized word, for example 3 IDs gives "3 "
        // followed by that string.
        disposable.add(selectedVehiclesSubject.observeOn(AndroidSchedulers.mainThread()).map { toFormattedVehicles(it) }.subscribe { vehicleSubtitleBound.set(it) })


        disposable.add(periods.map { return@map toFormattedDate(it) }.subscribe { filterTitleBound.set(it) })
        // Uses the same text as the subtitle, but it is set on whatever thread
        // selectedVehiclesSubject emits on.
        disposable.add(selectedVehiclesSubject.map { return@map toFilterSubtitle(it) }.subscribe { vehicleFilterCount.set(it) })


        // When the filter closes, reload only if the period or the vehicle selection changed
        disposable.add(filterState().observeOn(AndroidSchedulers.mainThread()).filter(InvertBooleanFilter)
                .filter {
                    // The selection is compared with the IDs in filteredData as sets, ignoring
                    // order. With no selection, selected falls back to the filtered IDs, so
                    // nothing changed. Example: filtered [1, 2] and selected [1] counts as a
                    // change.
                    val filteredIds = filteredData.value?.map { route -> route.reportRoute.carId.toString() } ?: emptyList()
                    val selected = selectedVehiclesSubject.value ?: filteredIds
                    val selectionChanged = !(selected.containsAll(filteredIds) && filteredIds.containsAll(selected))
                    // A pending period change reloads even when the selection is unchanged.
                    dateRefreshSubject.value!! || selectionChanged
                }
                .subscribe {
                    // True forces a network load; false re-filters the cached rawRoutesData.
                    reloadRoutes(dateRefreshSubject.value!!)
                })


        // Emits once car data exists and the phrase has been stable for 300 ms and differs from
        // the last one; the seeded "" passes after the first debounce.
        disposable.add(Observable
                .combineLatest(carDataSubject, searchPhraseSubject.debounce(300, TimeUnit.MILLISECONDS).distinctUntilChanged(), PairZipper)
                .filter { filteredData.hasValue() && filteredData.value != null && filteredData.value?.isNotEmpty() ?: false }
                .subscribe {
                    // Re-maps the current routes so that the new phrase is applied to filtering
                    // and passed to the items.
                    startMappingStream()
                })

        // Each new vehicle-filtered list is mapped to adapter items.
        disposable.add(filteredData.observeOn(AndroidSchedulers.mainThread()).subscribe { startMappingStream() })

        // Each new subscriber triggers a reload, which reuses the cached routes when rawRoutesData
        // is not empty. Because listData is a BehaviorSubject, the subscriber also receives the
        // last list.
        listDataOnSubscribe = listData.doOnSubscribe {
            reloadRoutes(false)
        }

        // These seeds come after the subscriptions above, so those subscriptions receive them.
        filterState.onNext(false)
        dateRefreshSubject.onNext(false)
        searchPhraseSubject.onNext("")

        // An empty cache means the first reloadRoutes call waits for car data and then loads from
        // the network.
        rawRoutesData = mutableListOf()

    }

    /**
     * Each call wraps the subject in a new shared observable.
     */
    fun filterState(): Observable<Boolean> = filterState.share()

    fun listData(): Observable<MutableList<BaseAdapterItem>> = listDataOnSubscribe

    fun listLoadingState(): Observable<Boolean> = listLoadingState

    fun loading(): Observable<Boolean> = loadingState

    /**
     * Start the observable that emits the stream of objects.
     */
    private fun startMappingStream() {
        // take(1) on a BehaviorSubject reads only the current value, so each call does one pass,
        // subscribed on the io scheduler. A failure emits an empty list and clears the list
        // loading flag.
        disposable.add(filteredData
                .take(1)
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    // The loading flag is shown only for large lists, for example 101 routes but
                    // not 100.
                    if (it.size > 100) listLoadingState.onNext(true)
                }
                .flatMapIterable(RouteListPassthrough)
                .map { toBaseAdapterItem(it) }
                .filter(PlaceholderExcludingFilter)
                .filter { if (it is ReportRouteItem) { it.containsSearchPhrase(searchPhraseSubject.value!!)} else {true}}
                .observeOn(AndroidSchedulers.mainThread())
                .toList()
                .map { addSummary(it) }
                .onErrorReturn {apiErrorHandler.handleException(it); listLoadingState.onNext(false); mutableListOf()}
                .subscribe { it ->
                    listData.onNext(it)
                    // Resets the flag even when it was never set to true.
                    listLoadingState.onNext(false)
                }
        )
    }

    /**
     *  Build the vehicle filter options from the loaded routes.
     */
    private fun createOptions(): MutableList<MultiOption> {

        // Builds options only for routes with a detail, labeled by nr with id as the key. An
        // option is checked when its id is in the selection, or when there is no selection yet.
        val options = mutableListOf<MultiOption>()

        rawRoutesData.filter { it.detail != null }.forEach {
            val checked: Boolean = selectedVehiclesSubject.value?.contains(it.detail?.id ?: "") ?: true
            options.add(MultiOption(it.detail?.nr ?: "", it.detail?.id ?: "", checked))
        }
        return options
    }

    fun onDateFilterClicked() {
        // The dialog gets the current bounds, and its result comes back through dateDialogResult.
        view.showDateDialog(calendarStartSubject.value!!, calendarEndSubject.value!!, dateDialogResult)
    }

    fun onToggleFilter() {
        // Reads the current state once and emits its inverse; the false emission runs the reload
        // check in init.
        filterState.take(1).subscribe { filterState.onNext(!it) }
    }

    fun onVehiclesFilterClicked() {
        // The options are rebuilt from rawRoutesData each time, so they list only vehicles in the
        // loaded routes.
        view.showVehiclesDialog(view.passString(R.string.reports_routes_choose_vehicles), view.passString(R.string.reports_routes_all_vehicles),  createOptions(), vehiclesResult)
    }

    fun onSearch(phrase: String) {
        // The mapping reruns after the 300 ms debounce set in init.
        searchPhraseSubject.onNext(phrase)
    }

    /**
     * Totals come from filteredData, not from the given list, so routes hidden by the search still
     * count. Fuel per route is distance / 100 * avgFuel: for example, 250 distance at 8 average
     * gives 2.5 * 8 = 20. The summary and spacer are inserted into the given list, which is
     * changed and returned.
     */
    private fun addSummary(list: MutableList<BaseAdapterItem>): MutableList<BaseAdapterItem> {

        var distance = 0.0
        var drivenTime = 0
        var fuel = 0.0
        for (route in filteredData.value ?: mutableListOf()) {
            distance += route.reportRoute.distance
            drivenTime += route.reportRoute.timeDriven
            fuel += (route.reportRoute.distance/100) * route.reportRoute.avgFuel
        }

        val data = SummaryData(distance, drivenTime, fuel, filteredData.value?.size ?: 0)

        list.add(0, SummaryItem(data, loginManager.isImperialUnits(), loginManager.getFuelUnit()))
        list.add(1, SpacerItem("margin1", view.passDimensionPixelSize(R.dimen.dp_16), R.color.white_maintenance))
        return list
    }

    private fun formatDate(cal: Calendar): String{
        // SimpleDateFormat is created on each call instead of being shared.
        val format = "yyyy-MM-dd HH:mm:ss"
        // Uses the default time zone and Latin digits, in the pattern yyyy-MM-dd HH:mm:ss.
        return SimpleDateFormat(format, Locale.US).format(cal.time)
    }

    private fun setToStart(cal: Calendar): Calendar {
        // Changes and returns the same instance; milliseconds are left as they were, and the
        // format above drops them.
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        return cal
    }

    private fun setToEnd(cal: Calendar): Calendar {
        // Changes and returns the same instance, moving it to the last second of its day.
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        return cal
    }

    /**
     * Map the [ReportRoute] objects with the [Detail] objects corresponding to each object
     * and puts them into one object.
     *
     * @param routeData list of all the routes
     *
     */
    private fun mapWithCarData(routeData: List<ReportRoute>): MutableList<ReportRouteDetail> {
        // Keeps the route order and creates one entry per route.
        val list = mutableListOf<ReportRouteDetail>()
        // Detail is null when no vehicle matches.
        routeData.forEach { list.add(ReportRouteDetail(it, findDetailFor(it.carId))) }
        return list
    }

    /**
     * Convert the objects to the [ReportRouteItem] objects which implement the [BaseAdapterItem] interface,
     * or to a [PlaceholderItem] when the vehicle detail is missing.
     */
    private fun toBaseAdapterItem(routeDetail: ReportRouteDetail): BaseAdapterItem {
        // nr is used as it is, while a missing label or icon becomes "". The current search phrase
        // and itemClick are passed to each item.
        return if (routeDetail.detail != null) {
            ReportRouteItem(
                    routeDetail.reportRoute,
                    routeDetail.detail.nr,
                    routeDetail.detail.label ?: "",
                    routeDetail.reportRoute.drivers,
                    loginManager.useKilometers(),
                    loginManager.getDistanceUnit(),
                    loginManager.getFuelUnit(),
                    routeDetail.detail.icon ?: "",
                    searchPhraseSubject.value!!,
                    itemClick)
        } else {
            PlaceholderItem()
        }
    }

    /**
     * Find the detail object by the ID
     *
     * @param id id of the object
     */
    private fun findDetailFor(id: Int) : Detail? {
        // Compares the detail's string id with the route's int carId as text. The result is null
        // when no vehicle data has arrived or none matches.
        return carDataSubject.value?.find{it.id == id.toString()}
    }

    /**
     * Filter the routes by the selected vehicles, loading them from the network
     * when they are not loaded yet or a refresh is forced.
     *
     * @param forceUpdate whether the routes are loaded from the network again
     */
    private fun reloadRoutes(forceUpdate: Boolean) {
        // The cached routes are reused unless a refresh is forced or nothing is cached. The
        // network path first waits for car data, so details can be joined.
        val usedObservable: Observable<List<ReportRouteDetail>>
        val doRefreshSelectedVehicles: Boolean
        if (rawRoutesData.isNotEmpty() && !forceUpdate) {
            usedObservable = Observable.just(rawRoutesData)
            doRefreshSelectedVehicles = false
        } else {
            usedObservable = carDataSubject.take(1).flatMap { routesDataNetworkObservable }
            doRefreshSelectedVehicles = true
        }
        disposable.add(usedObservable
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    if (doRefreshSelectedVehicles) {
                        // After a network load, the selection is trimmed to the car IDs that were
                        // loaded.
                        refreshSelectedVehicles(it.map { it.reportRoute.carId.toString() })
                    }
                }
                .flatMapIterable(ListPassthrough)
                .filter { !selectedVehiclesSubject.hasValue() || selectedVehiclesSubject.value!!.contains(it.reportRoute.carId.toString()) }
                .toList()
                .onErrorReturn(){apiErrorHandler.handleException(it); mutableListOf()}
                .subscribe { it ->
            filteredData.onNext(it)
        })
    }


    private fun toFormattedVehicles(list: List<String>): String {
        // Example: ["1", "4"] gives "2 " followed by the localized word.
        return list.size.toString() + " " + view.passString(R.string.reports_routes_vehicles)
    }


    private fun toFilterSubtitle(list: List<String>): String {
        return list.size.toString() + " " + view.passString(R.string.reports_routes_vehicles)
    }

    /**
     * Keeps selected IDs that are still present, or selects all when nothing was chosen. Example:
     * selection [1, 3] with loaded [1, 2] gives [1]. A null list changes nothing.
     */
    private fun refreshSelectedVehicles(list: List<String>?) {
        list?.let {
            val result = if (selectedVehiclesSubject.hasValue()) {
                selectedVehiclesSubject.value!!.filter { selected -> list.contains(selected)}.toMutableList()
            } else {
                list.toMutableList()
            }
            selectedVehiclesSubject.onNext(result)
        }
    }

    /**
     * Used for dateSubtitleBound. The start drops its year when both bounds share one, and the end
     * always shows the full dd.MM.yyyy, even on a single day.
     */
    private fun toFilterTitle(it: Pair<Calendar, Calendar>): String {
        val calendarStart = it.first
        val calendarEnd = it.second

        val dayMonthFormat = SimpleDateFormat("dd.MM.", Locale.getDefault())
        val fullDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val dateStart: String

        if (DateUtil.isSameYearPair(calendarStart, calendarEnd)) {
            dateStart = dayMonthFormat.format(calendarStart.time)
        } else {
            dateStart = fullDateFormat.format(calendarStart.time)
        }
        val dateEnd = fullDateFormat.format(calendarEnd.time)
        return "$dateStart - $dateEnd"
    }

    /**
     * Used for filterTitleBound. A single day shows only dd.MM., the same year gives "dd.MM. -
     * dd.MM.yyyy", and different years show both dates in full.
     */
    private fun toFormattedDate(it: Pair<Calendar, Calendar>): String {
        val calendarStart = it.first
        val calendarEnd = it.second

        val dayMonthFormat = SimpleDateFormat("dd.MM.", Locale.getDefault())
        val fullDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

        return if (DateUtil.isSameDay(calendarStart, calendarEnd)) {
            "${dayMonthFormat.format(calendarStart.time)}"
        } else if (DateUtil.isSameYearPair(calendarStart, calendarEnd)) {
            "${dayMonthFormat.format(calendarStart.time)} - ${fullDateFormat.format(calendarEnd.time)}"
        } else {
            "${fullDateFormat.format(calendarStart.time)} - ${fullDateFormat.format(calendarEnd.time)}"
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes every subscription added to the composite.
        disposable.clear()
    }


}
