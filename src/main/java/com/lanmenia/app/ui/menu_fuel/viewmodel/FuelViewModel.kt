/*
 * Loads fuel tank summaries for a day range, keeps the last response, and turns it into list items
 * grouped under day headers. refresh and setFilterCriteria both go through fetchData, which either
 * replays the cached summaryResponse or subscribes to dataNetworkObservable. The result is
 * filtered by filterCriteria, sorted by descending gmt and pushed to listData, and a failure
 * becomes a single error item. startCalendar and endCalendar hold the requested range in the
 * user's time zone and are snapped to day boundaries in place whenever a request is built. Taps on
 * a fuel change are forwarded through openMap.
 */
package com.lanmenia.app.ui.menu_fuel.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.widget.RelativeLayout
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.listeners.FuelChangeListener
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.list.items.EmptyStateItem
import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelChange
import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelStopData
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.menu_fuel.domain.model.FuelTanksSummaryResponse
import com.lanmenia.app.ui.menu_fuel.filter.model.FuelFilterCriteria
import com.lanmenia.app.ui.menu_fuel.list.items.FuelChangeItem
import com.lanmenia.app.ui.menu_fuel.list.items.FuelDateHeaderItem
import com.lanmenia.app.ui.menu_fuel.list.usecase.FuelTanksSummaryUseCase
import com.lanmenia.app.ui.search.list.items.NoDataItem
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import logging.log.Logger
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

class FuelViewModel(
    val loginManager: LoginManager, val carService: CarService, app: Application,
    apiErrorHandler: ApiErrorHandler
) : AndroidViewModel(app) {

    /**
     * A PublishSubject does not replay, so a list emitted before the view subscribes is lost;
     * loadingState, a BehaviorSubject, hands its latest value to late subscribers.
     */
    private val listData: PublishSubject<List<BaseAdapterItem>> = PublishSubject.create()
    private val loadingState: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private val openMap: PublishSubject<Pair<FuelChange, RelativeLayout>> = PublishSubject.create()
    /**
     * Set only on a successful network response; fetchData(false) reuses it instead of calling the
     * network again.
     */
    private var summaryResponse: FuelTanksSummaryResponse? = null

    companion object {
        /**
         * Shared by every instance and never changed here, so each range starts dayOffset days
         * before the current day.
         */
        var dayOffset: Int = -1
            private set

    }

    /**
     * Both calendars start at the current instant and become midnight and 23:59:59.999 only when
     * getStart, getEnd or setFilterCriteria snaps them.
     */
    private val startCalendar = Calendar.getInstance(loginManager.getTimeZone())
    private val endCalendar =
        Calendar.getInstance(loginManager.getTimeZone())

    private var filterCriteria = FuelFilterCriteria(startCalendar.timeInMillis, endCalendar.timeInMillis,FuelFilterCriteria.getTypeAll(), HashMap())

    // The start is moved back only after the initial criteria have been built
    init {
        // With -1, a start of 14:30 today becomes 14:30 yesterday, and getStart later moves it to
        // 00:00 yesterday.
        startCalendar.add(Calendar.DAY_OF_MONTH, dayOffset)
    }

    private val fuelClickListener = object : FuelChangeListener {
        override fun onFuelStopClick(fuel: FuelStopData, layout: RelativeLayout) {

        }

        // Emits the tapped change with its layout to openMap subscribers.
        override fun onFuelChangeClick(fuel: FuelChange, layout: RelativeLayout) {
            openMap.onNext(Pair(fuel, layout))
        }

    }

    private val useCaseHandler = UseCaseHandler.getInstance()
    /**
     * Observable.create is cold, so each subscription runs the use case again and reads getStart
     * and getEnd at that moment, picking up any range set before fetchData. loadingState goes true
     * before the call and false in both callbacks.
     */
    private val dataNetworkObservable: Observable<FuelTanksSummaryResponse> =
        Observable.create<FuelTanksSummaryResponse> { emitter: ObservableEmitter<FuelTanksSummaryResponse> ->
            loadingState.onNext(true)
            useCaseHandler.execute(
                FuelTanksSummaryUseCase(carService),
                FuelTanksSummaryUseCase.FuelTanksSummaryParams(
                    loginManager.getToken(),
                    getStart(), getEnd()
                ),
                object : UseCase.UseCaseCallback<ApiResponse<FuelTanksSummaryResponse>> {
                    override fun onSuccess(response: ApiResponse<FuelTanksSummaryResponse>) {
                        loadingState.onNext(false)
                        summaryResponse = response.getData()
                        emitter.onNext(response.getData())
                        emitter.onComplete()
                    }

                    override fun onError(error: Throwable?) {
                        loadingState.onNext(false)
                        // The emitter gets a non-null Throwable even when the callback passes
                        // null, so onErrorReturn in fetchData still turns it into the error item.
                        emitter.onError(error ?: Throwable())
                    }

                })
        }

    fun getListData(): Observable<List<BaseAdapterItem>> = listData

    fun getLoadingState(): Observable<Boolean> = loadingState

    fun getOpenMap(): Observable<Pair<FuelChange, RelativeLayout>> = openMap

    /**
     * Hits the network only while no summary is cached; otherwise the cached response is filtered
     * and rebuilt again.
     */
    fun refresh() {
        fetchData(false)
    }

    /**
     * Both getters mutate the shared calendar in place; an end time of 14:30 becomes 23:59:59.999
     * on the same day and is sent as HH:mm:ss 23:59:59.
     */
    private fun getEnd() = formatDate(setToEnd(endCalendar))

    private fun getStart() = formatDate(setToStart(startCalendar))

    /**
     * Emitted through onErrorReturn when the request, date parsing or item building fails.
     */
    private fun noDataError(): MutableList<BaseAdapterItem> {
        val result = ArrayList<BaseAdapterItem>()
        result.add(
            EmptyStateItem(
                R.string.fuel_empty_title, R.string.fuel_data_error,
                R.drawable.img_fuel_empty, true
            )
        )
        return result
    }

    fun getFilterCriteria(): FuelFilterCriteria {
        return filterCriteria
    }


    /**
     * Replaces the criteria with all types and only the given car ids, using the current calendar
     * millis; duplicate ids collapse into one key. No fetch is started, so the new criteria
     * applies from the next fetchData.
     */
    fun setCarData(carData: List<Detail>) {
        val carIds = HashMap<String, Boolean>()
        carData.forEach {
            carIds[it.id] = true
        }
        filterCriteria = FuelFilterCriteria(startCalendar.timeInMillis, endCalendar.timeInMillis,FuelFilterCriteria.getTypeAll(), carIds)
    }

    /**
     * The fields are set in the calendar's zone, the user's, in which formatDate renders them.
     */
    private fun setToEnd(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar
    }

    /**
     * Returns the same instance it mutates, so passing startCalendar changes the stored range
     * itself.
     */
    private fun setToStart(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    /**
     * The cached branch skips loadingState entirely. Mapping runs on the io thread; onErrorReturn
     * sits after observeOn, so the error item reaches listData on the main thread.
     */
    private fun fetchData(forceRefresh: Boolean) {
        val currentSummary = summaryResponse
        val observable: Observable<FuelTanksSummaryResponse> =
            if (currentSummary != null && !forceRefresh) {
                Observable.just(currentSummary)
            } else {
                dataNetworkObservable
            }
        observable
            .subscribeOn(Schedulers.io())
            .map {
                toBaseAdapterItems(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn {
                noDataError()
            }
            .subscribe {
                listData.onNext(it)
            }
    }

    /**
     * Day titles are rendered in the user's zone from gmt parsed as UTC: a gmt of 23:30:00 falls
     * on the next day for a user at UTC+2 and is grouped under that day's header.
     */
    private val displayFormat: SimpleDateFormat =
        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).apply {
            timeZone = loginManager.getTimeZone()
        }

    private fun determineTitle(date: String): String {
        return displayFormat.format(apiDateFormatUTC.parse(date))
    }

    /**
     * Declared after displayFormat but read only while fetching, after construction has finished.
     */
    private val apiDateFormatUTC: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * A header is added whenever an item's title differs from the previous item's, so consecutive
     * same-day changes share one. For changes sorted as day2 10:00, day2 08:00, day1 21:00 the
     * result is header day2, two items, header day1, one item. Null data or everything filtered
     * out yields only a NoDataItem.
     */
    private fun toBaseAdapterItems(response: FuelTanksSummaryResponse): MutableList<out BaseAdapterItem> {
        Logger.log("toBaseAdapterItems")
        val result = ArrayList<BaseAdapterItem>()
        var currentTitle = ""
        response.data
            ?.filter {
                filterCriteria.isValid(it)
            }
            ?.sortedWith(FuelChangeGmtComparator())
            ?.forEach {
                val title = determineTitle(it.gmt)
                if (currentTitle.isBlank() || currentTitle != title) {
                    result.add(
                        FuelDateHeaderItem(
                            title
                        )
                    )
                    currentTitle = title
                }
                result.add(
                    FuelChangeItem(
                        it,
                        loginManager.getTimeZone(),
                        loginManager.getTimeFormat(),
                        fuelClickListener
                    )
                )
            }
        if (result.isEmpty()) {
            result.add(
                NoDataItem(
                    getApplication<App>().getString(R.string.behavior_event_no_data),
                    R.drawable.img_fuel_empty
                )
            )
        }
        return result
    }


    /**
     * Locale.US keeps the digits ASCII whatever the device locale, and the user zone makes the
     * sent bounds the user's local wall times.
     */
    private val apiDateFormatUSER: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = loginManager.getTimeZone()
        }

    private fun formatDate(calendar: Calendar): String {
        return apiDateFormatUSER.format(calendar.time)
    }


    /**
     * Equal criteria are ignored. The new range is snapped to day boundaries in the user's zone
     * and compared with the stored calendars. If either bound differs, the calendars are updated
     * before fetchData(true), so the network call reads the new range. Otherwise only the type or
     * car filter changed, and the cached response is filtered again without a request.
     */
    fun setFilterCriteria(criteria: FuelFilterCriteria) {
        Logger.log("filter criteria set")
        var shouldRefresh = false
        val changed = criteria !=
                filterCriteria
        if (changed) {
            Logger.log("filter criteria changed")

            val newStart = Calendar.getInstance(loginManager.getTimeZone())
            val newEnd = Calendar.getInstance(loginManager.getTimeZone())
            newStart.timeInMillis = criteria.startMillis
            newEnd.timeInMillis = criteria.endMillis
            setToStart(newStart)
            val newStartMillis = newStart.timeInMillis
            Logger.log("tempstart: $newStartMillis start: ${startCalendar.timeInMillis}")
            setToEnd(newEnd)
            val newEndMillis = newEnd.timeInMillis
            Logger.log("tempend: $newEndMillis end: ${endCalendar.timeInMillis}")

            setToStart(newStart)
            setToEnd(newEnd)
            if (newStartMillis != startCalendar.timeInMillis
                || newEndMillis != endCalendar.timeInMillis
            ) {
                shouldRefresh = true
            }
            // Assigned before fetchData so the map step filters with the new criteria.
            filterCriteria = criteria
            if (shouldRefresh) {
                startCalendar.timeInMillis = newStart.timeInMillis
                endCalendar.timeInMillis = newEnd.timeInMillis
            }
            fetchData(shouldRefresh)
        }
    }
}
