/*
 * Loads a car's repair costs through a use case, keeps the last response, and publishes a
 * filtered, date-sorted adapter list and a loading flag to the view. refresh stores each
 * successful response and pushes it into apiObservable. The pipeline built in init filters that
 * response by searchPhrase, sorts it, turns it into adapter items and delivers the list to
 * repairsData on the main thread. onSearch replays the stored response with the new phrase, so a
 * search made before the first load shows nothing. start loads only when no list has been emitted
 * yet, and onCleared stops the pipeline.
 */
package com.lanmenia.app.ui.maintenance.fragments.repairs.domain.viewmodel

import android.arch.lifecycle.ViewModel
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.list.items.EmptyStateItem
import com.lanmenia.app.ui.fuel.list.adapter.items.HeaderItem
import com.lanmenia.app.ui.maintenance.fragments.repairs.RepairsViewViewModelInterface
import com.lanmenia.app.ui.maintenance.fragments.repairs.domain.adapter.RepairCostItem
import com.lanmenia.app.ui.maintenance.fragments.repairs.domain.model.RepairCost
import com.lanmenia.app.ui.maintenance.fragments.repairs.domain.model.RepairCostsResponse
import com.lanmenia.app.ui.maintenance.fragments.repairs.domain.usecase.GetRepairCostsUseCase
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class RepairsViewModel(val maintenanceService: MaintenanceService, val loginManager: LoginManager, val carId: String?, val repairsViewViewModelInterface: RepairsViewViewModelInterface) :
    ViewModel() {
    private val disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Holds the latest raw response; every emission, whether from a load or a search, runs the
     * whole filter-sort-map pipeline again.
     */
    private val apiObservable: BehaviorSubject<RepairCostsResponse> = BehaviorSubject.create()
    private val useCaseHandler: UseCaseHandler = UseCaseHandler.getInstance()
    // True when the last loaded response had no repairs at all (as opposed to no search matches)
    private var noData: Boolean = true
    /**
     * Last successful response, kept so a search can re-filter without a network call; it stays
     * null until the first success.
     */
    private var repairsDataRaw: RepairCostsResponse? = null
    /**
     * A BehaviorSubject replays the last list to a new subscriber, so a view that subscribes again
     * gets the current items without a reload.
     */
    private val repairsData: BehaviorSubject<List<BaseAdapterItem>> = BehaviorSubject.create()
    private val loadingState: BehaviorSubject<Boolean> = BehaviorSubject.create()
    /**
     * An empty phrase matches every item, because contains("") is always true.
     */
    private var searchPhrase = ""

    init {
        disposable.add(
            apiObservable
                .subscribeOn(Schedulers.io())
                .map { this.toFilteredItems(it) }
                .map { toBaseAdapterItems(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { this.repairsData.onNext(it) }
        )
    }

    fun loading(): Observable<Boolean> = loadingState

    fun repairs(): Observable<List<BaseAdapterItem>> = repairsData

    fun start() {
        if (!repairsData.hasValue())
            refresh(true)
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }

    fun onRefresh(loader: Boolean){
        refresh(loader)
    }

    fun onSearch(phrase: String?) {
        searchPhrase = phrase ?: ""
        // Re-filter the last loaded response with the new phrase
        repairsDataRaw?.let {
            apiObservable.onNext(it)
        }
    }

    private fun refresh(showLoader: Boolean) {

        val getCostsUseCase = GetRepairCostsUseCase(maintenanceService)
        if (showLoader) {
            loadingState.onNext(true)
        }
        val requestParams = GetRepairCostsUseCase.RepairCostsParams(loginManager.getToken(), loginManager.getUserId(), carId)

        useCaseHandler.execute(getCostsUseCase,
            requestParams,
            object : UseCase.UseCaseCallback<ApiResponse<RepairCostsResponse>> {
                override fun onSuccess(response: ApiResponse<RepairCostsResponse>) {
                    repairsDataRaw = response.data
                    // This is set before the emission below so that toBaseAdapterItems can tell an
                    // empty response from a search with no matches.
                    noData = response.data.data.isEmpty()
                    repairsDataRaw?.let { apiObservable.onNext(it) }
                    loadingState.onNext(false)
                }

                override fun onError(error: Throwable) {
                    // On failure only the loader is hidden; the previously emitted list stays as
                    // it was.
                    loadingState.onNext(false)
                }
            }
        )
    }

    private fun toFilteredItems(resp: RepairCostsResponse): List<RepairCost> {
        var items: MutableList<RepairCost> = mutableListOf()

        for (item: RepairCost in resp.data) {
            // The match ignores case, so the phrase "oil" matches "Oil change".
            if (item.searchString.contains(searchPhrase, true)) {
                items.add(item)
            }
        }

        return items
    }

    private fun toBaseAdapterItems(data: List<RepairCost>): List<BaseAdapterItem> {

        var items = mutableListOf<BaseAdapterItem>()

        data.sortedWith(RepairDateComparator()).forEach {
            // The current phrase goes to each item along with the user's language.
            items.add(RepairCostItem(it, searchPhrase, loginManager.getLanguage()))
        }

        // An empty result becomes a single placeholder: a no-results header when repairs exist but
        // none match, otherwise the empty-data state.
        if (items.isEmpty()) {
            if (!noData)
                items.add(HeaderItem(R.string.search_no_result))
            else
                items.add(EmptyStateItem(R.string.maintenance_no_data, null, R.drawable.img_messages_empty, true))
        }

        return items
    }
}
