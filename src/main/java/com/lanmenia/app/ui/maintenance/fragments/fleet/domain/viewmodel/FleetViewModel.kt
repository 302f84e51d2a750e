/*
 * Loads the fleet list for the logged-in user and exposes it as ready-to-render adapter items plus
 * a loading flag. loadFleet runs FleetUseCase through UseCaseHandler and stores the result in
 * fleetResponse. It then pushes the result into responseSubject, whose subscription from init maps
 * it into fleetData. onSearch re-maps the stored response with a new phrase, and noData decides
 * which placeholder an empty result gets. Call start() once the screen observes; refresh() reloads
 * without the spinner.
 */
package com.lanmenia.app.ui.maintenance.fragments.fleet.domain.viewmodel

import android.arch.lifecycle.ViewModel
import android.text.TextUtils
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.list.items.EmptyStateItem
import com.lanmenia.app.ui.fuel.list.adapter.items.HeaderItem
import com.lanmenia.app.ui.maintenance.fragments.fleet.domain.adapter.FleetItem
import com.lanmenia.app.ui.maintenance.fragments.fleet.domain.model.FleetResponse
import com.lanmenia.app.ui.maintenance.fragments.fleet.domain.usecase.FleetUseCase
import com.lanmenia.app.utils.SearchUtils
import draugiemgroup.mapon.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber

class FleetViewModel(private val maintenanceService: MaintenanceService,
                         private val loginManager: LoginManager, val apiErrorHandler: ApiErrorHandler) : ViewModel() {

    /**
     * Raw responses waiting to be mapped; the LATEST backpressure in init drops stale ones if
     * mapping lags behind.
     */
    private val responseSubject = BehaviorSubject.create<FleetResponse>()

    /**
     * Last response kept so searches and titles can reuse it without a network call; stays null
     * until the first successful load.
     */
    private var fleetResponse: FleetResponse? = null

    private val useCaseHandler = UseCaseHandler.getInstance()

    private val disposables = CompositeDisposable()
    private val loadingSubject = BehaviorSubject.create<Boolean>()

    /**
     * Being a BehaviorSubject, it replays the latest list to each new observer, such as a
     * recreated view.
     */
    private val fleetData = BehaviorSubject.create<List<BaseAdapterItem>>()

    private var searchPhrase: String = ""
    /**
     * True before any load, after an error, or when the server returned no vehicles; only false
     * when there is at least one vehicle.
     */
    private var noData = true

    init {
        // Every new response is mapped to adapter items off the main thread
        disposables.add(
                responseSubject.toFlowable(BackpressureStrategy.LATEST)
                        .subscribeOn(Schedulers.io())
                        .map { toBaseAdapterItems(it) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { fleetData.onNext(it) })
        Timber.d("FleetViewModel init finish")
    }

    fun getFleetData(): Observable<List<BaseAdapterItem>> = fleetData

    fun getLoadingState(): Observable<Boolean> = loadingSubject

    fun refresh() = loadFleet(false)

    /**
     * Loads with the spinner only when no list has been emitted yet, so a reused ViewModel does
     * not refetch.
     */
    fun start() {
        val hasValue = fleetData.hasValue()
        if (!hasValue) loadFleet(true)
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the init subscription so no further mapping reaches fleetData.
        disposables.dispose()
    }

    fun determineTitleFor(id: String): String {
        // Returns number and label of the first vehicle with that id, or an empty string when none
        // matches or nothing is loaded.
        fleetResponse?.data?.filter { it.carId == id }?.forEach { return "${it.carNumber} ${it.carLabel}" }
        return ""
    }


    fun onSearch(phrase: String?) {
        searchPhrase = phrase ?: ""
        // Maps on the calling thread, unlike the init pipeline; with no response yet it emits an
        // empty list and no placeholder.
        val baseAdapterItems = fleetResponse?.let { toBaseAdapterItems(it) } ?: ArrayList()
        fleetData.onNext(baseAdapterItems)
    }

    private fun toBaseAdapterItems(fleetResponse: FleetResponse): List<BaseAdapterItem> {
        val baseAdapterItems = ArrayList<BaseAdapterItem>()
        fleetResponse.data.forEach {
            Timber.d("mapping for $searchPhrase")
            // An empty phrase keeps every vehicle, and each kept item carries the phrase,
            // presumably for highlighting.
            if (!TextUtils.isEmpty(searchPhrase) && !SearchUtils.matches(it.searchString, searchPhrase)) return@forEach
            baseAdapterItems.add(FleetItem(fleet = it, query = searchPhrase))
        }
        // Nothing to show: either the search matched nothing or there is no fleet data at all
        if (baseAdapterItems.isEmpty()) {
            // With three vehicles loaded and a phrase matching none, noData is false, so the "no
            // search result" header is shown instead of the empty-state image.
            if (!noData) {
                baseAdapterItems.add(HeaderItem(R.string.search_no_result))
            } else {
                baseAdapterItems.add(EmptyStateItem(R.string.maintenance_no_data, null, R.drawable.img_messages_empty, true))
            }
        }
        return baseAdapterItems
    }

    private fun loadFleet(showLoader: Boolean) {
        val useCase = FleetUseCase(maintenanceService)
        if (showLoader) loadingSubject.onNext(true)
        useCaseHandler.execute(useCase, FleetUseCase.Params(loginManager.token, loginManager.userId),
                object : UseCase.UseCaseCallback<ApiResponse<FleetResponse>> {
                    override fun onSuccess(response: ApiResponse<FleetResponse>) {
                        Timber.d("FleetViewModel onData")
                        fleetResponse = response.data
                        // A null body counts as no data, and then nothing is emitted, so the
                        // previous list stays visible.
                        noData = fleetResponse?.data?.isEmpty() ?: true
                        fleetResponse?.let { responseSubject.onNext(it) }
                        loadingSubject.onNext(false)
                    }

                    override fun onError(error: Throwable?) {
                        loadingSubject.onNext(false)
                        noData = true
                        // Rebuilds the list from a default FleetResponse with noData already true,
                        // so any empty result shows the empty state.
                        responseSubject.onNext(FleetResponse())
                        apiErrorHandler.handleException(error)
                    }
                })
    }
}
