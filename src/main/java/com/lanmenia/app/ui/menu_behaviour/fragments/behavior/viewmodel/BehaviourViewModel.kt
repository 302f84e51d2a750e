/*
 * Holds the state of a behaviour ranking screen (a date period, whether drivers or vehicles are
 * shown, and a sort order) and turns server responses into adapter items that the view observes
 * through BehaviorSubjects. fetchData is the central path: it picks the cached rawData or a
 * network request for the current type, maps the response to items, and publishes them to listData
 * and loadingState on the main thread. Changes to the period or type call fetchData(true), and
 * sort toggles call fetchData(false). Nothing loads until start() subscribes to sortDescending,
 * which init has already set to true, so that first subscription runs the first fetch.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.behavior.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.database.model.DriverRealm
import com.lanmenia.app.dialogs.BehaviorChooseCarOrDriverDialog.ChooseCarOrDriverResult
import com.lanmenia.app.interfaces.SelectDatePeriodResult
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.DriversService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.list.items.EmptyStateItem
import com.lanmenia.app.ui.behavior_event.BehaviorEventActivity
import com.lanmenia.app.ui.behavior_search.model.BehaviorSearchData
import com.lanmenia.app.ui.fuel.list.adapter.items.HeaderItem
import com.lanmenia.app.ui.menu_behaviour.domain.usecase.DriversBehaviourUseCase
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.BehaviourContract
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.core.items.BestWorstItem
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.core.items.DriversListItem
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.core.items.SectionTitleItem
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.core.usecase.CarBehaviourUseCase
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.BehaviourResponse
import com.lanmenia.app.ui.menu_behaviour.fragments.behavior.domain.model.GetBehaviorRequestValues
import com.lanmenia.app.ui.menu_behaviour.fragments.map.model.DriverDetail
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.settings_notification.items.SpacerItem
import com.lanmenia.app.utils.BehaviorListUtils
import com.lanmenia.app.utils.DateUtil
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import logging.log.Logger

/**
 * app serves both as the AndroidViewModel application and as the context for the text lookups in
 * BehaviorListUtils.
 */
class BehaviourViewModel(
    private val driversService: DriversService,
    private val carService: CarService,
    private val loginManager: LoginManager,
    private val view: BehaviourContract.View,
    private val apiErrorHandler: ApiErrorHandler,
    private val app: Application,
) : AndroidViewModel(app) {

    /**
     * Holds the last network response for the current type and period. It is null until the first
     * success, and a failed request keeps the previous value. Unforced fetches,
     * passBehaviorSearchData, onViewAllClicked and rowId all read it.
     */
    private var rawData: BehaviourResponse? = null

    /**
     * A BehaviorSubject replays the latest list to a new subscriber, so a re-created view gets the
     * current items without a refetch.
     */
    private val listData = BehaviorSubject.create<List<BaseAdapterItem>>()
    fun listData(): Observable<List<BaseAdapterItem>> = listData

    /**
     * Set true when a fetch starts and false when its list arrives. A disposed request never sends
     * false itself, but the request that replaced it does.
     */
    private val loadingState = BehaviorSubject.create<Boolean>()
    fun loadingState(): Observable<Boolean> = loadingState

    /**
     * Starts as true from init. clickListener flips it, and after start() each new value re-runs
     * the mapping. shownRows reverses the rows only when it is false.
     */
    private val sortDescending: BehaviorSubject<Boolean> = BehaviorSubject.create()

    private val datesText = BehaviorSubject.create<String>()
    fun datesText(): Observable<String> = datesText

    /**
     * Recomputed from canDoNext after every fetch.
     */
    private val nextButtonEnabled = BehaviorSubject.create<Boolean>()
    fun nextButtonState(): Observable<Boolean> = nextButtonEnabled

    /**
     * startCalendar and endCalendar bound the shown period. maxCalendar is set in init to the end
     * of today and is the latest end that onNextPeriod may reach.
     */
    private val startCalendar = Calendar.getInstance()
    private val endCalendar = Calendar.getInstance()
    private val maxCalendar = Calendar.getInstance()

    /*
    First is cars behaviour
     */
    private var currentType = 1
    /**
     * Filled once from Realm in init. Only its size is used here, as a count passed to the filter
     * dialog.
     */
    private val driversList = mutableListOf<DriverDetail>()

    /**
     * Routes click ids from the adapter items. An id that matches none of the three cases is
     * ignored.
     */
    val clickListener = object : BaseItemClickListener {
        override fun onItemClick(id: String) {
            if (id == ACTION_CHANGE_SORT) {
                // The toggle needs a current value, which init always provides.
                sortDescending.value?.let {
                    sortDescending.onNext(!it)
                }
            } else if (id == SectionTitleItem.Ids.get()) {
                // carDataList only has entries after onCarData has been called. The user's choice
                // comes back through filterDialogResult.
                view.showFilterDialog(carDataList.size, driversList.size, filterDialogResult)
            } else if (id == DriversListItem.Ids.get()) {
                onViewAllClicked()
            }
        }
    }

    /**
     * Choosing the type already shown does nothing. A real switch forces a network fetch, because
     * rawData holds the other type's rows.
     */
    private val filterDialogResult = object : ChooseCarOrDriverResult {
        override fun onCarChosen() {
            if (currentType != 1) {
                currentType = 1
                fetchData(true)
            }
        }

        override fun onDriverChosen() {
            if (currentType != 0) {
                currentType = 0
                fetchData(true)
            }
        }
    }

    /**
     * The table shows at most this many rows. With 8 or more rows showMore is set, and the
     * view-all click opens showTable with all of rawData.
     */
    private val ITEMS_LIMIT = 7

    /**
     * The click id that flips the sort order in clickListener.
     */
    private val ACTION_CHANGE_SORT = "draugiemgroup.maponbehavior.action.change_sort_rotate"

    /**
     * Positions refer to the shown rows, which may be reversed and cut to ITEMS_LIMIT. rowId maps
     * a position back to an id through rawData and the current sort, and falls back to the
     * position itself when the row is missing or its id is not numeric.
     */
    private val tableClickListener = object : DriversListItem.ClickListener {
        override fun onItemClick(position: Int, name: String) {
            view.openDetail(rowId(position), name, startCalendar.timeInMillis, endCalendar.timeInMillis, currentType)
        }

        override fun onItemClick(position: Int, name: String, eventId: String) {
            // Translates the internal type (1 for vehicles, 0 for drivers) into the constant that
            // BehaviorEventActivity expects.
            val sortType = if (currentType == 1) BehaviorEventActivity.TYPE_CAR else BehaviorEventActivity.TYPE_DRIVER
            view.openEvent(rowId(position), name, eventId, startCalendar.timeInMillis, endCalendar.timeInMillis, sortType)
        }
    }

    // The drivers or vehicles of the current type in the order the table shows them: best first as
    // the server ranks them when sorted descending, else the other way round
    private fun shownRows(response: BehaviourResponse?) =
        (if (currentType == 0) response?.driversData else response?.carData)?.let { if (sortDescending.value == false) it.asReversed() else it }

    // The id of the driver or vehicle on that row of the table
    private fun rowId(position: Int): Int = shownRows(rawData)?.getOrNull(position)?.id?.toIntOrNull() ?: position

    /**
     * A shared handler instance. Both network observables run their use cases through it.
     */
    private val useCaseHandler = UseCaseHandler.getInstance()

    /**
     * Each subscription sends a new request with the dates current at that moment. The response is
     * stored in rawData for later unforced fetches, unless fetchData has replaced the request.
     */
    private val networkDriversData = Observable.create<BehaviourResponse> { emitter ->
        val useCase = DriversBehaviourUseCase(driversService)
        useCaseHandler.execute(useCase, GetBehaviorRequestValues(loginManager.getToken(), getStart(), getEnd(), loginManager.getLanguage()),
            object : UseCase.UseCaseCallback<ApiResponse<BehaviourResponse>> {
                override fun onSuccess(response: ApiResponse<BehaviourResponse>) {
                    if (emitter.isDisposed) return
                    rawData = response.data
                    emitter.onNext(response.data)
                    emitter.onComplete()
                }

                // A null throwable is ignored. tryOnError passes the error to onErrorReturn in
                // fetchData, or drops it if the subscriber is already disposed.
                override fun onError(throwable: Throwable?) {
                    throwable?.let { emitter.tryOnError(it) }
                }
            })
    }

    /**
     * Mirrors networkDriversData for vehicles and writes into the same rawData.
     */
    private val networkCarData = Observable.create<BehaviourResponse> { emitter ->
        val useCase = CarBehaviourUseCase(carService)
        useCaseHandler.execute(useCase, GetBehaviorRequestValues(loginManager.getToken(), getStart(), getEnd(), loginManager.getLanguage()),
            object : UseCase.UseCaseCallback<ApiResponse<BehaviourResponse>> {
                override fun onSuccess(response: ApiResponse<BehaviourResponse>) {
                    if (emitter.isDisposed) return
                    rawData = response.data
                    emitter.onNext(response.data)
                    emitter.onComplete()
                }

                override fun onError(throwable: Throwable?) {
                    throwable?.let { emitter.tryOnError(it) }
                }
            })
    }

    /**
     * Replaced in full by each onCarData call. Only its size is read here.
     */
    private val carDataList = mutableListOf<Detail>()

    // The last fetch's subscription; a new fetch disposes it, so a late answer of an earlier period or
    // type is dropped
    private var request: Disposable? = null

    /**
     * The sort value must be set before start() subscribes, or the first fetch would not run.
     */
    init {
        // Default sort type
        sortDescending.onNext(true)

        // Load drivers from the local database
        updateDriversList()

        // If today is day D, the default period runs from D-7 00:00:00.000 to D-1 23:59:59.999,
        // which is seven whole days, and maxCalendar is D 23:59:59.999.
        setToEnd(maxCalendar)
        endCalendar.add(Calendar.DAY_OF_MONTH, -1)
        setToEnd(endCalendar)
        startCalendar.add(Calendar.DAY_OF_MONTH, -7)
        setToStart(startCalendar)
    }

    private fun updateNextArrow() {
        nextButtonEnabled.onNext(canDoNext())
    }

    /**
     * A dialog result with neither date chosen is ignored. setToStart and setToEnd modify the
     * dialog's calendars in place, and only their times are copied, so this class keeps its own
     * Calendar objects.
     */
    private val datesResult = object : SelectDatePeriodResult {
        override fun onDatesSelected(
            startDate: Calendar,
            startDateChosen: Boolean,
            endDate: Calendar,
            endDateChosen: Boolean,
        ) {
            if (startDateChosen || endDateChosen) {
                startCalendar.time = setToStart(startDate).time
                endCalendar.time = setToEnd(endDate).time
                fetchData(true)
            }
        }
    }

    // Reloads the list whenever the sort order changes
    fun start() {
        // Because BehaviorSubject replays its current value, this subscription calls
        // fetchData(false) right away, and that is the first load.
        sortDescending.subscribe {
            fetchData(false)
        }
    }

    /**
     * forced is true when the period or type has changed and the cache must not be used.
     */
    private fun fetchData(forced: Boolean) {
        val cacheData = rawData
        // Unforced fetches reuse the last response, unless a request for a new period or type still
        // runs. Date changes, period shifts and type switches pass forced, so a new request is made.
        val observable = if (cacheData != null && !forced && request?.isDisposed != false) {
            // The condition request?.isDisposed != false holds when no request exists or the last
            // one reports disposed. In RxJava 2 a lambda subscriber also reports disposed once it
            // has completed or failed.
            Observable.just(cacheData)
        } else {
            // Type 0 uses networkDriversData, which runs DriversBehaviourUseCase. Type 1 uses
            // networkCarData, which runs CarBehaviourUseCase.
            if (currentType == 0) {
                networkDriversData
            } else {
                networkCarData
            }
        }

        loadingState.onNext(true)
        // Disposing the previous subscription before making a new one drops any late answer, so an
        // older period's list cannot overwrite the newer one.
        request?.dispose()
        // subscribeOn starts the work away from the main thread, and observeOn delivers the list
        // on the main thread.
        request = observable.subscribeOn(Schedulers.io())
            .map { toBaseAdapterItems(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn {
                apiErrorHandler.handleException(it)
                arrayListOf()
            }
            .subscribe {
                Logger.debug("behavior list ready")
                listData.onNext(it)
                loadingState.onNext(false)
            }

        // Both are updated at once from the new calendars, before any response arrives.
        updateDatesText()
        updateNextArrow()
    }

    fun onDateSet() {
        view.showDatePeriodDialog(startCalendar, endCalendar, datesResult)
    }

    fun onNextPeriod() {
        if (canDoNext()) {
            // The range runs from 00:00:00.000 to 23:59:59.999, so its length plus 1 ms is a whole
            // number of days (give or take a daylight saving hour), and both bounds move by that many
            // calendar days, staying on day edges. For seven days, 604,799,999 + 1 = 604,800,000 ms.
            val diff = (endCalendar.timeInMillis - startCalendar.timeInMillis) + 1
            Logger.debug("onNextPeriod $diff")
            DateUtil.shiftByDays(startCalendar, endCalendar, diff)
            fetchData(true)
        }
    }

    /**
     * Tells whether shifting by the current length would stay within maxCalendar. With the default
     * week the length is 604,799,999 ms, and the end moves to D+6 23:59:59.998, which is past D
     * 23:59:59.999, so the result is false. One week earlier, the end moves to D-1 23:59:59.998,
     * which is allowed.
     */
    private fun canDoNext(): Boolean {
        val diffMillis = endCalendar.timeInMillis - startCalendar.timeInMillis
        val cal = Calendar.getInstance()
        cal.time = endCalendar.time

        cal.timeInMillis += diffMillis
        return cal.timeInMillis <= maxCalendar.timeInMillis
    }

    /**
     * There is no lower bound: going back always shifts and forces a fetch.
     */
    fun onPrevPeriod() {
        val diff = (endCalendar.timeInMillis - startCalendar.timeInMillis) + 1
        Logger.debug("onPrevPeriod $diff")
        DateUtil.shiftByDays(startCalendar, endCalendar, -diff)
        fetchData(true)
    }

    /**
     * Modifies the given calendar in place and returns it, so that callers can chain the time
     * copy.
     */
    private fun setToEnd(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar
    }

    private fun setToStart(start: Calendar): Calendar {
        start.set(Calendar.HOUR_OF_DAY, 0)
        start.set(Calendar.MINUTE, 0)
        start.set(Calendar.SECOND, 0)
        start.set(Calendar.MILLISECOND, 0)
        return start
    }

    /**
     * Builds a title and a spacer, and then either only the empty-state item or the best and worst
     * group, a spacer, a header and the table.
     */
    private fun toBaseAdapterItems(response: BehaviourResponse): List<BaseAdapterItem> {
        Logger.debug("behavior mapping started")
        val start = System.currentTimeMillis()

        var list = mutableListOf<BaseAdapterItem>()
        val titleId = if (currentType == 0) {
            R.string.behavior_driver_drivers
        } else {
            R.string.behavior_driver_vehicles
        }

        // Section title 0
        list.add(SectionTitleItem(titleId))
        // Margin 0
        list.add(
            SpacerItem("margin0", view.passDimensionPixelSize(R.dimen.dp_16), R.color.white_maintenance)
        )

        // check for empty state
        if (response.best?.grade.isNullOrEmpty()) {
            // Chosen when best is missing or its grade is null or empty. The returned list then
            // has three items and no table, so no rows can be clicked.
            list.add(EmptyStateItem(R.string.behavior_empty_period_title, R.string.behavior_empty_period_subtitle, R.drawable.img_behavior_empty, true))
            return list
        }

        // Best and worst group 1
        list.add(BestWorstItem(response.company, response.best, response.worst, currentType))
        // Margin 1
        list.add(
            SpacerItem("margin1", view.passDimensionPixelSize(R.dimen.dp_16), R.color.white_maintenance)
        )

        // Header 2
        val headerId = if (currentType == 0) {
            R.string.behavior_driver_title
        } else {
            R.string.behavior_car_title
        }

        list.add(HeaderItem(headerId))

        // Reads sortDescending at mapping time, so a toggle re-orders the same rawData without a
        // request.
        val driverData = shownRows(response)
        // The elvis operator binds tighter than the comparison, so this is (size ?: 0) > 7. With
        // 10 rows it is true, and only the first 7 are shown.
        val showMore = driverData?.size ?: 0 > ITEMS_LIMIT

        val limitedList = driverData?.let {
            if (showMore) it.subList(0, ITEMS_LIMIT) else it
        } ?: emptyList()

        // Titles, subtitles and values are built from the same limited rows, so index i of each
        // belongs to row i, which rowId also relies on.
        var titles = BehaviorListUtils.mapTitles(limitedList, currentType == 0, app)

        var subtitles = BehaviorListUtils.mapSubtitles(limitedList, app)

        var values = BehaviorListUtils.mapValues(limitedList, loginManager.getUserId(), loginManager.getCompanyId(), app)

        // Row clicks on this table come back through tableClickListener.
        val table = DriversListItem(
            titles,
            subtitles,
            values,
            currentType == 0,
            tableClickListener,
            "${startCalendar.timeInMillis} - ${endCalendar.timeInMillis}",
            loginManager.getUserId(),
            loginManager.getCompanyId(),
            showMore,
        )

        // Driver table group 1
        list.add(table)

        Logger.debug("behavior toBaseAdapterItems took " + (System.currentTimeMillis() - start) + "ms")
        return list
    }

    /**
     * The request dates use the user's date format from loginManager. The on-screen text in
     * updateDatesText uses a fixed pattern instead.
     */
    private fun getStart(): String = formatDate(startCalendar)

    private fun getEnd(): String = formatDate(endCalendar)

    private fun formatDate(calendar: Calendar): String = DateUtil.format(calendar.time, loginManager.getDateFormat())

    /**
     * rawData is null here until the first successful response.
     */
    fun passBehaviorSearchData(): BehaviorSearchData {
        return BehaviorSearchData(rawData, startCalendar.timeInMillis, endCalendar.timeInMillis)
    }

    fun onCarData(data: CarDataWrapper) {
        carDataList.clear()
        carDataList.addAll(data.dataList)
    }

    /**
     * Does nothing before any response has arrived.
     */
    private fun onViewAllClicked() {
        rawData?.let { view.showTable(it, currentType, startCalendar.timeInMillis, endCalendar.timeInMillis) }
    }

    private fun updateDatesText() {
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val startText = sdf.format(startCalendar.time)
        val endText = sdf.format(endCalendar.time)

        datesText.onNext("$startText - $endText")
    }

    /**
     * Runs in init on the calling thread. The rows are copied into DriverDetail objects before the
     * Realm is closed, because Realm-managed objects cannot be read after their instance is
     * closed.
     */
    private fun updateDriversList() {
        val realm = Realm.getDefaultInstance()
        val realmDriverList = realm.where(DriverRealm::class.java).findAll()
        driversList.clear()
        driversList.addAll(realmDriverList.map { DriverDetail(it.id, it.name) })
        realm.close()
    }
}
