/*
 * Drives a per-day reservations calendar screen: it fetches one day of car reservations, turns the
 * response into table rows and columns, and exposes each result, dialog request and loading flag
 * to the UI through Rx subjects. A single mutable selectedDate is shared by the date pager, the
 * request parameters and the cell offsets, and several helpers reset its time of day in place. The
 * last calendar response is cached in calendarResponse, and row clicks, taps on reservations and
 * car dialogs all look things up in it. Date changes rebuild the month pager first and then
 * refetch, while save and delete refetch once the server call succeeds.
 */
package com.lanmenia.app.ui.reservations.domain.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import com.evrencoskun.tableview.listener.ITableViewListener
import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.car_detail.domain.model.FragmentInfo
import com.lanmenia.app.ui.reservations.ReservationsDatesFragment
import com.lanmenia.app.ui.reservations.domain.interfaces.ReservationsDatesInterface
import com.lanmenia.app.ui.reservations.domain.table.model.CellModel
import com.lanmenia.app.ui.reservations.domain.table.model.ColumnHeaderModel
import com.lanmenia.app.ui.reservations.domain.table.model.ReservationsCellViewConfig
import com.lanmenia.app.ui.reservations.domain.table.model.ReservationsCellViewData
import com.lanmenia.app.ui.reservations.domain.table.model.RowHeaderCar
import com.lanmenia.app.ui.reservations.domain.table.model.RowHeaderModel
import com.lanmenia.app.ui.reservations.domain.table.model.RowHeaderSeparator
import com.lanmenia.app.ui.reservations.domain.usecase.CalendarRequest
import com.lanmenia.app.ui.reservations.domain.usecase.DeleteReservationRequest
import com.lanmenia.app.ui.reservations.domain.usecase.SaveReservationRequest
import com.lanmenia.app.ui.reservations.domain.model.CalendarResponse
import com.lanmenia.app.ui.reservations.domain.model.CarCalendarData
import com.lanmenia.app.ui.reservations.domain.model.DeleteReservationResponse
import com.lanmenia.app.ui.reservations.domain.model.HomeObject
import com.lanmenia.app.ui.reservations.domain.model.Reservation
import com.lanmenia.app.ui.reservations.domain.model.ReservationCarDialogData
import com.lanmenia.app.ui.reservations.domain.model.SaveReservationResponse
import com.lanmenia.app.ui.reservations.domain.model.TableData
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DatesChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DestinationsChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.DriversChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.TitleChildController
import com.lanmenia.app.ui.reservations_create.domain.child_controlers.VehiclesChildController
import com.lanmenia.app.utils.DateUtil
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import logging.log.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * The UI is expected to subscribe to the get*Observable methods and to install
 * onPageChangedListener and tableViewListener; all other input arrives through the public on*
 * methods.
 */
class ReservationsViewModel(
    val loginManager: LoginManager,
    val reservationService: ReservationService,
    application: Application,
    val apiErrorHandler: ApiErrorHandler
) : AndroidViewModel(application) {

    /**
     * The PublishSubjects carry one-shot events that reach only current subscribers, while the
     * BehaviorSubjects replay their latest value, so a view that subscribes again still gets the
     * current table, month title, pager pages and loading flag.
     */
    private val dateSelectSubject = PublishSubject.create<Calendar>()
    private val monthTitleSubject = BehaviorSubject.create<String>()
    private val loadingStateSubject = BehaviorSubject.create<Boolean>()
    private val tableDataSubject = BehaviorSubject.create<TableData>()
    private val reservationDialogSubject = PublishSubject.create<LinkedHashMap<String, String>>()
    private val reservationCreateSubject = PublishSubject.create<LinkedHashMap<String, String>>()
    private val datesFragmentsSubject = BehaviorSubject.create<List<FragmentInfo>>()
    private val carDialogSubject = PublishSubject.create<ReservationCarDialogData>()

    public fun getTableDataObservable(): Observable<TableData> {
        return tableDataSubject
    }
    public fun getCarDialogObservable(): Observable<ReservationCarDialogData> = carDialogSubject
    public fun getDatesFragmentsObservable(): Observable<List<FragmentInfo>> = datesFragmentsSubject
    public fun getLoadingStateObservable(): Observable<Boolean> = loadingStateSubject
    public fun getMonthTitleObservable(): Observable<String> {
        return monthTitleSubject
    }
    public fun getReservationCreateObservable(): Observable<LinkedHashMap<String, String>> {
        return reservationCreateSubject
    }
    public fun getReservationDialogObservable(): Observable<LinkedHashMap<String, String>> {
        return reservationDialogSubject
    }
    public fun getReservationDateObservable(): Observable<Calendar> {
        return dateSelectSubject
    }

    /**
     * The day the table shows. formatStartDate, formatEndDate, emitCreateDates and createCellList
     * all change its time of day in place, so its hours, minutes and seconds depend on which of
     * them ran last.
     */
    private val selectedDate: Calendar = Calendar.getInstance(loginManager.timeZone)
    /**
     * The reference "now" used to mark reservations as past and to pick the creation start time;
     * only refreshToday replaces it, so it keeps the instant of creation or of the last refresh.
     */
    private var today: Calendar = Calendar.getInstance(loginManager.timeZone)
    private val datesFragmentsList = mutableListOf<FragmentInfo>()
    private val monthFormat = SimpleDateFormat("MMMM", Locale.getDefault())
    /**
     * Given to every dates fragment so that a day picked in the pager goes to onDateSet.
     */
    private val datesInterface = object : ReservationsDatesInterface {
        override fun onDateSelected(year: Int, month: Int, dayOfMonth: Int) {
            this@ReservationsViewModel.onDateSet(year, month, dayOfMonth)
        }
    }
    /**
     * Parses reservation timestamps from the server, which carry a numeric zone offset after the
     * seconds.
     */
    private val reservationFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())

    private val useCaseHandler: UseCaseHandler = UseCaseHandler.getInstance()
    /**
     * Observable.create runs this block again for each subscription, so every fetchCalendarData
     * call that chooses it sends a fresh request for the current selectedDate. The start parameter
     * is built before the end one, which leaves selectedDate at 23:59:59.000 until createCellList
     * resets it.
     */
    private val networkDataObservable = Observable.create<CalendarResponse> { emitter ->
        val params = CalendarRequest.Params(loginManager.getToken(), formatStartDate(), formatEndDate())
        loadingStateSubject.onNext(true)
        useCaseHandler.execute(CalendarRequest(reservationService), params, object :
            UseCase.UseCaseCallback<ApiResponse<CalendarResponse>> {
            override fun onSuccess(response: ApiResponse<CalendarResponse>) {
                loadingStateSubject.onNext(false)
                // Caches the raw response here before emitting it; row-header clicks, car dialogs
                // and reservation taps read this cache rather than the table.
                calendarResponse = response.getData()
                emitter.onNext(response.getData())
                emitter.onComplete()
            }

            override fun onError(throwable: Throwable?) {
                loadingStateSubject.onNext(false)
                emitter.onError(throwable ?: Throwable())
            }
        })
    }
    private var calendarResponse: CalendarResponse? = null
    /**
     * Formats the request and dialog date strings in the user's time zone from loginManager rather
     * than the device zone.
     */
    private val apiDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
            this.timeZone = loginManager.timeZone
        }
    }
    val onPageChangedListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        // The position is used as a direct index into datesFragmentsList, so the pager adapter
        // must be filled from the same list emitted by updateDatesFragments.
        override fun onPageSelected(position: Int) {
            val month = datesFragmentsList[position].title
            monthTitleSubject.onNext(month)
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }
    /**
     * Only row-header clicks do anything here; they open the car dialog through
     * determineHeaderClicked.
     */
    val tableViewListener = object : ITableViewListener {
        override fun onColumnHeaderClicked(cellView: RecyclerView.ViewHolder, columnPosition: Int) {
        }

        override fun onCellClicked(cellView: RecyclerView.ViewHolder, columnPosition: Int, rowPosition: Int) {
        }

        override fun onCellLongPressed(cellView: RecyclerView.ViewHolder, columnPosition: Int, rowPosition: Int) {
        }

        override fun onColumnHeaderLongPressed(cellView: RecyclerView.ViewHolder, columnPosition: Int) {
        }

        override fun onRowHeaderLongPressed(cellView: RecyclerView.ViewHolder, rowPosition: Int) {
        }

        override fun onRowHeaderClicked(cellView: RecyclerView.ViewHolder, rowPosition: Int) {
            determineHeaderClicked(rowPosition)
        }

    }

    /**
     * Returns a single column-header model that holds all twelve two-hour labels from 00:00 to
     * 22:00.
     */
    private fun createTimeHeaders(): MutableList<ColumnHeaderModel> {
        val times = mutableListOf<ColumnHeaderModel>()
        times.add(ColumnHeaderModel(listOf("00:00", "02:00", "04:00", "06:00", "08:00", "10:00", "12:00", "14:00", "16:00", "18:00", "20:00", "22:00")))
        return times
    }

    /**
     * Builds 13 month pages, from six months before selectedDate to six months after it, so the
     * selected month sits at index 6. Every page receives the selected instant and its own month
     * instant, and its title is that month's name.
     */
    private fun createDatesFragments(): MutableList<FragmentInfo> {
        val fragments = mutableListOf<FragmentInfo>()
        val month = Calendar.getInstance(loginManager.timeZone)
        month.timeInMillis = selectedDate.timeInMillis
        month.add(Calendar.MONTH, -6)
        for (i in 0..12) {
            val newFragment = ReservationsDatesFragment.newInstance(selectedDate.timeInMillis, month.timeInMillis) as ReservationsDatesFragment
            newFragment.setDatesInterface(datesInterface)
            fragments.add(FragmentInfo(formatMonth(month), newFragment, ""))
            month.add(Calendar.MONTH, 1)
        }

        return fragments
    }

    private fun formatEndDate(): String {
        return apiDateFormat.format(selectedDate.setToEnd().timeInMillis)
    }

    private fun formatStartDate(): String {
        // setToStart also changes selectedDate in place, to the day's first millisecond.
        return apiDateFormat.format(selectedDate.setToStart().timeInMillis)
    }

    /**
     * The same list instance is cleared, refilled and emitted each time, so subscribers that keep
     * a reference see it change.
     */
    private fun updateDatesFragments() {
        datesFragmentsList.clear()
        datesFragmentsList.addAll(createDatesFragments())
        datesFragmentsSubject.onNext(datesFragmentsList)
        monthTitleSubject.onNext(formatMonth(selectedDate))
    }
    /**
     * Maps a table row to a car using the layout made by createRowHeaderCars: active cars first,
     * then one separator row if any cars are inactive, then the inactive cars. Example with 3
     * active and 2 inactive cars: rows 0 to 2 are active, row 3 gives inactiveIndex -1 and is
     * ignored, and rows 4 and 5 give inactive indexes 0 and 1.
     */
    private fun determineHeaderClicked(pos: Int) {
        val activeCars = calendarResponse?.data?.active?.size ?: 0
        if (pos < activeCars) {
            val carId = calendarResponse?.data?.active?.get(pos)?.id
            showCarDialog(carId.toString())
            return
        }

        // The row right after the active cars is the inactive section separator
        val inactiveIndex = pos - (activeCars + 1)
        if (inactiveIndex < 0) {
            return
        }

        val inactiveCars = calendarResponse?.data?.inactive?.size ?: 0
        if (inactiveIndex < inactiveCars) {
            val carId = calendarResponse?.data?.inactive?.get(inactiveIndex)?.id
            showCarDialog(carId.toString())
        }
    }

    /** 
     * Emit start and end dates for creating a new reservation
     **/
    public fun emitCreateDates() {
        // If the selected day is today, the new reservation starts now. Otherwise it starts at
        // midnight of the selected day, and selectedDate is reset to that midnight along the way.
        val start = Calendar.getInstance(loginManager.timeZone)
        if (DateUtil.isSameDay(selectedDate, today)) {
            start.timeInMillis = today.timeInMillis
        } else {
            start.timeInMillis = selectedDate.setToStart().timeInMillis
        }
        val from = apiDateFormat.format(start.time)
        // The default reservation lasts 30 minutes, for example from 00:00:00 to 00:30:00 on a day
        // other than today.
        start.add(Calendar.MINUTE, 30)
        val to = apiDateFormat.format(start.time)
        val createParams = mutableMapOf<String, String>()
        createParams.put(DatesChildController.getFromKey(), from)
        createParams.put(DatesChildController.getToKey(), to)
        // The cast holds because Kotlin's mutableMapOf builds a LinkedHashMap, which keeps the
        // from key ahead of the to key.
        reservationCreateSubject.onNext(createParams as LinkedHashMap<String, String>)
    }

    /**
     * Emits the selectedDate object itself rather than a copy.
     */
    public fun onShowCalendarClicked() {
        Logger.log("onShowCalendarClicked")
        dateSelectSubject.onNext(selectedDate)
    }

    fun onTodayClicked() {
        // Copies the full instant of today, including its time of day, then rebuilds the pager and
        // forces a network fetch instead of using the cache.
        selectedDate.timeInMillis = today.timeInMillis
        updateDatesFragments()
        fetchCalendarData(true)
    }

    private fun createRowHeaderCars(response: CalendarResponse): MutableList<RowHeaderModel> {
        val headers = mutableListOf<RowHeaderModel>()
        response.data?.active?.let {
            it.forEach {
                headers.add(mapToRowHeaderCar(it))
            }
        }
        // The separator row is added only when inactive cars exist, which matches the offset
        // arithmetic in determineHeaderClicked and the extra label row in createCellList.
        if (response.data?.inactive?.isNotEmpty() == true) {
            headers.add(RowHeaderSeparator("1"))
            response.data?.inactive?.let {
                it.forEach {
                    headers.add(mapToRowHeaderCar(it))
                }
            }
        }
        return headers
    }

    private fun toTableData(response: CalendarResponse): TableData {
        val columnHeaders = createTimeHeaders()
        val rowHeaders = createRowHeaderCars(response)
        val cellData = createCellList(response)
        return TableData(rowHeaders, columnHeaders, cellData)
    }

    private fun parseReservationDate(dateStr: String): Date {
        return reservationFormat.parse(dateStr)
    }

    /**
     * Searches active cars first and then inactive ones for the id. If the car, its label, plates,
     * state, position, coordinates or direction is missing, it returns without emitting a dialog;
     * a missing icon becomes an empty string, and the image URL may stay null.
     */
    private fun showCarDialog(id: String) {

        var details: CarCalendarData? = calendarResponse?.data?.active?.firstOrNull { element ->
            element.id == id.toIntOrNull()
        }
        if (details == null) {
            details = calendarResponse?.data?.inactive?.firstOrNull { element ->
                element.id == id.toIntOrNull()
            }
        }

        if (details == null) {
            return
        }
        val car = details.car ?: return
        val label = car.carLabel ?: return
        val plates = car.carNumber ?: return
        val state = car.state ?: return
        val position = car.position ?: return
        val lat = position.lat ?: return
        val lng = position.lng ?: return
        val bearing = position.direction ?: return
        val carIcon = car.icon ?: ""
        val thumb = car.imgUrl
        carDialogSubject.onNext(ReservationCarDialogData(thumb, state, bearing, LatLng(lat, lng), carIcon, plates, label))
    }

    private fun formatMonth(calendar: Calendar): String {
        // Capitalizes the first letter, since some locales give month names in lower case.
        return monthFormat.format(calendar.timeInMillis).capitalize()
    }

    /**
     * With forceRemote false and a cached response, the table is rebuilt from the cache without a
     * request. Mapping to TableData runs on the io scheduler and delivery runs on the main thread.
     * Any error is passed to apiErrorHandler and an empty TableData is emitted, so the table is
     * cleared rather than left showing stale rows.
     */
    private fun fetchCalendarData(forceRemote: Boolean) {
        val cachedResponse = calendarResponse
        val dataObservable =
            if (!forceRemote && cachedResponse != null) Observable.just(cachedResponse) else networkDataObservable
        dataObservable
            .subscribeOn(Schedulers.io())
            .map { response -> toTableData(response) }
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { throwable ->
                apiErrorHandler.handleException(throwable)
                return@onErrorReturn TableData(
                    emptyList(),
                    emptyList(),
                    emptyList()
                )
            }
            .subscribe { data -> tableDataSubject.onNext(data) }
    }

    /**
     * Leaves milliseconds unchanged; after formatStartDate they are already 0, giving
     * 23:59:59.000.
     */
    private fun Calendar.setToEnd(): Calendar {
        this.set(Calendar.HOUR_OF_DAY, 23)
        this.set(Calendar.MINUTE, 59)
        this.set(Calendar.SECOND, 59)
        return this
    }

    private fun Calendar.setToStart(): Calendar {
        this.set(Calendar.HOUR_OF_DAY, 0)
        this.set(Calendar.MINUTE, 0)
        this.set(Calendar.SECOND, 0)
        this.set(Calendar.MILLISECOND, 0)
        return this
    }

    /**
     * Searches only active cars and returns the home object of the first car that holds a
     * reservation with this id; the return inside the inline forEach leaves the whole function.
     */
    private fun findHomeForReservation(id: Int): HomeObject? {
        calendarResponse?.let {
            it.data?.let {
                it.active?.forEach { car ->
                    val reservation: Reservation? = car.reservations?.firstOrNull { res -> res.id == id }
                    if (reservation != null) {
                        return car.homeObject
                    }
                }
            }
        }
        return null
    }

    /**
     * Missing plates, label or id become empty strings, and a missing at-home flag counts as
     * false.
     */
    private fun mapToRowHeaderCar(data: CarCalendarData): RowHeaderCar {
        val car = data.car
        val plates = car?.carNumber?: ""
        val label = car?.carLabel ?: ""
        val thumb = car?.imgUrl
        val carIcon = car?.icon
        val atHome = data.isAtHome ?: false
        return RowHeaderCar(data.id?.toString() ?: "", plates,label, thumb,carIcon, atHome)
    }
    /**
     * Gives the reservation time as whole seconds after start (in milliseconds), clamped at 0.
     * Example: a reservation starting at 09:30 on the selected day gives 34200, and one that began
     * the day before gives 0.
     */
    private fun convertToPeriodSeconds(timestamp: String, start: Long): Int {
        val from = parseReservationDate(timestamp)
        val fromMillis = from.getTime()
        return ((fromMillis.coerceAtLeast(start) - start) / 1000).toInt()
    }

    /**
     * Builds one table row per row header, in the same order: one row per active car, then a label
     * row, then one empty row per inactive car. Each row holds a single CellModel, and an active
     * car's model carries all of its reservations. Both start and the local today are epoch
     * seconds, and start also resets selectedDate to midnight.
     */
    private fun createCellList(response: CalendarResponse): List<List<CellModel>> {
        val cellModelList = mutableListOf<List<CellModel>>()
        val start = selectedDate.setToStart().timeInMillis / 1000
        val today = this.today.timeInMillis / 1000
        val lang = loginManager.language
        val tz = loginManager.timeZone
        val activeConfig = ReservationsCellViewConfig(ReservationsCellViewConfig.ConfigMode.RESERVATIONS, today, start, lang, tz)
        response.data?.active?.let {
            it.forEach { car ->
                val newRow = mapToCellDataList(car, selectedDate.timeInMillis)
                // A car without an id is given -1, the same id used by the label row and the
                // inactive rows.
                val header = CellModel(newRow, activeConfig, car.id?:-1, null)
                cellModelList.add(listOf(header))
            }
        }
        response.data?.inactive?.let {
            if (it.isNotEmpty()) {
                val headerRow = emptyList<ReservationsCellViewData>()
                // The label row for inactive cars has no reservations and uses the DEFAULT mode
                // together with the inactive-cars string resource.
                val header = CellModel(headerRow, ReservationsCellViewConfig(ReservationsCellViewConfig.ConfigMode.DEFAULT, today, start, lang, tz), -1, R.string.reservations_inactive_cars)
                cellModelList.add(listOf(header))
                val inactiveConfig = ReservationsCellViewConfig(ReservationsCellViewConfig.ConfigMode.MAINTENANCE, today, start, lang, tz)
                it.forEach { car ->
                    val emptyReservations = emptyList<ReservationsCellViewData>()
                    val model = CellModel(emptyReservations, inactiveConfig, -1, null)
                    cellModelList.add(listOf(model))
                }
            }
        }
        return cellModelList
    }
    /**
     * The start argument must be in milliseconds at midnight of the selected day, because
     * convertToPeriodSeconds subtracts it from parsed millisecond times.
     */
    private fun mapToCellDataList(carData: CarCalendarData, start: Long): List<ReservationsCellViewData> {
        val cellList = mutableListOf<ReservationsCellViewData>()
        carData.reservations?.let {
            it.forEach {
                val fromSeconds = convertToPeriodSeconds(it.from, start)
                val toSeconds = convertToPeriodSeconds(it.to, start)
                val end = parseReservationDate(it.to)
                // "Past" is measured against the stored today field, not the current clock, so it
                // only moves forward after refreshToday.
                val isPassed = end.time < today.timeInMillis
                val userSettings = loginManager.getUserSettings()
                var reservationType =
                    if(userSettings?.general?.id  == it.driver?.id.toString()) {
                        if (isPassed) {
                            ReservationsCellViewData.ReservationType.PAST
                        } else {
                            ReservationsCellViewData.ReservationType.FUTURE
                        }
                    } else {
                        if (isPassed) {
                            ReservationsCellViewData.ReservationType.OTHER_PAST
                        } else {
                            ReservationsCellViewData.ReservationType.OTHER_FUTURE
                        }
                    }
                // A missing id becomes 0. The label is the from and to times, each formatted from
                // epoch seconds in the user's time zone and joined with " - ".
                val data = ReservationsCellViewData(
                    it.id?:0,
                    reservationType,
                    fromSeconds,
                    toSeconds,
                    it.comments?:"",
                    DateUtil.formatEpochDateTime(
                        parseReservationDate(it.from).time / 1000,
                        getApplication<Application>(),
                        loginManager.timeZone
                    ) + " - " + DateUtil.formatEpochDateTime(
                        parseReservationDate(it.to).time / 1000,
                        getApplication<Application>(),
                        loginManager.timeZone
                    )
                )
                cellList.add(data)
            }
        }
        return cellList
    }

    
    /**
     * Searches only active cars and returns the first reservation with a matching id, or null.
     */
    private fun findReservationWithId(id: Int): Reservation? {
        calendarResponse?.let {
            it.data?.let {
                it.active?.forEach { car ->
                    val reservation: Reservation? = car.reservations?.firstOrNull { res ->
                        res.id == id
                    }
                    if (reservation != null) {
                        return reservation
                    }
                }
            }
        }
        return null
    }

    public fun onDeleteReservation(id: String) {
        // A non-numeric id is ignored. On success the calendar is fetched again from the network,
        // and no loading state is emitted for a delete.
        val reservationId = id.toIntOrNull() ?: return
        val params = DeleteReservationRequest.Params(loginManager.getToken(), reservationId)
        useCaseHandler.execute(DeleteReservationRequest(reservationService), params, object : UseCase.UseCaseCallback<ApiResponse<DeleteReservationResponse>> {
            override fun onSuccess(response: ApiResponse<DeleteReservationResponse>) {
                fetchCalendarData(true)
            }

            override fun onError(throwable: Throwable?) {
                apiErrorHandler.handleException(throwable ?: Throwable())
            }
        })
    }

    public fun refreshToday() {
        // Takes a new "now" and rebuilds the pager, but reuses the cached response when one
        // exists.
        today = Calendar.getInstance(loginManager.timeZone)
        updateDatesFragments()
        fetchCalendarData(false)
    }
    /**
     * Adds five unit keys with empty values directly into the caller's map before sending it. The
     * loading flag is raised before the call and lowered on both success and error, and a
     * successful save forces a network refetch.
     */
    public fun onSaveReservation(params: LinkedHashMap<String, String>) {
        params.put("reservation_unit_id_nr", "")
        params.put("reservation_unit_id_label", "")
        params.put("reservation_unit_id_thumb", "")
        params.put("reservation_unit_id_icon", "")
        params.put("reservation_unit_id_home", "")
        val reqParams = SaveReservationRequest.Params(loginManager.getToken(), params)
        loadingStateSubject.onNext(true)
        useCaseHandler.execute(SaveReservationRequest(reservationService), reqParams, object : UseCase.UseCaseCallback<ApiResponse<SaveReservationResponse>> {
            override fun onSuccess(response: ApiResponse<SaveReservationResponse>) {
                loadingStateSubject.onNext(false)
                fetchCalendarData(true)
            }

            override fun onError(throwable: Throwable?) {
                loadingStateSubject.onNext(false)
                apiErrorHandler.handleException(throwable)
            }
        })
    }
    /**
     * The month is Calendar's zero-based month. The time of day already in selectedDate is kept,
     * and the pager is rebuilt before the forced refetch.
     */
    public fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
        selectedDate.set(Calendar.YEAR, year)
        selectedDate.set(Calendar.MONTH, month)
        selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        updateDatesFragments()
        fetchCalendarData(true)
    }

    /**
     * Builds the edit-dialog parameters for the tapped reservation from the cached response; if no
     * active car holds that id, nothing is emitted.
     */
    public fun onTapExisting(id: Int) {
        val reservation = findReservationWithId(id)
        reservation?.let {
            val params = mutableMapOf<String, String>()
            if (it.destinations?.isNotEmpty() == true) {
                val destinations = JSONArray()
                it.destinations?.forEach {
                    val destinationData = JSONObject()
                    destinationData.put("address", it.address)
                    destinations.put(destinationData)
                }
                params[DestinationsChildController.tag] = destinations.toString()
            }
            // Reformats both ends from the server's offset format into the API format in the
            // user's time zone.
            val from = apiDateFormat.format(reservationFormat.parse(it.from))
            val to = apiDateFormat.format(reservationFormat.parse(it.to))
            params[DatesChildController.getToKey()] = to
            params[DatesChildController.getFromKey()] = from
            params[TitleChildController.tag] = it.comments ?: ""
            // A missing driver name or surname appears as "null" in this text.
            params.put("name", "${it.driver?.name} ${it.driver?.surname}")
            params.put(DriversChildController.tag, it.driver?.id?.toString() ?: "")
            params.put("id", id.toString())
            // The vehicle is the first active car whose reservation list contains this
            // reservation, compared by equals, or an empty string if none does.
            params.put(VehiclesChildController.tag, calendarResponse?.data?.active?.firstOrNull { car -> car.reservations?.contains(it) == true }?.id?.toString() ?: "")
            params.put("polyline", it.route?.polyline ?: "")
            val home = findHomeForReservation(id)
            // With no home object, both values become the string "null".
            params.put("home_lat", home?.lat.toString())
            params.put("home_lng", home?.lng.toString())
            // Writes the same destinations key as the block above, so whenever destinations exist,
            // this array of lat, lng and address, with 0.0 and "" for missing values, is the one
            // emitted.
            if (it.destinations.isNullOrEmpty().not()) {
                val destinations = JSONArray()
                it.destinations?.forEach {
                    val destinationData = JSONObject()
                    destinationData.put("lat", it.lat ?: 0.0)
                    destinationData.put("lng", it.lng ?: 0.0)
                    destinationData.put("address", it.address ?: "")
                    destinations.put(destinationData)
                }
                params[DestinationsChildController.tag] = destinations.toString()
            }
            // Editing is allowed for users with general edit rights, or when the reservation's
            // driver is the logged-in user.
            val canEdit = loginManager.isEditAllowed() || loginManager.getUserSettings()?.general?.id == it.driver?.id.toString()
            params.put("edit", if (canEdit) "true" else "false")
            reservationDialogSubject.onNext(params as LinkedHashMap<String, String>)
        }
    }

}
