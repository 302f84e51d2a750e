/*
 * Loads a car's maintenance services through a use case and turns the response into list rows.
 * Each successful refresh, and each search once data exists, pushes the stored response into
 * apiObservable. The chain built in init sorts it by status, filters and groups it, and publishes
 * the rows through services() on the main thread. loading() reports request progress. Item clicks
 * look up the stored response so the view can be told whether that service is done.
 */
package com.lanmenia.app.ui.maintenance.fragments.services.viewmodel

import android.arch.lifecycle.ViewModel
import android.text.TextUtils
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.network.api.MaintenanceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.behavior_detail.list.items.EmptyStateItem
import com.lanmenia.app.ui.fuel.list.adapter.items.HeaderItem
import com.lanmenia.app.ui.maintenance.fragments.services.ServicesContract
import com.lanmenia.app.ui.maintenance.fragments.services.ServicesUseCase
import com.lanmenia.app.ui.maintenance.fragments.services.adapter.ServiceItem
import com.lanmenia.app.ui.maintenance.fragments.services.model.Service
import com.lanmenia.app.ui.maintenance.fragments.services.model.ServicesResponse
import com.lanmenia.app.ui.settings_notification.items.SpacerItem
import com.lanmenia.app.utils.SearchUtils
import draugiemgroup.mapon.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class ServicesViewModel(
    val maintenanceService: MaintenanceService,
    val loginManager: LoginManager,
    val carId: String?,
    val view: ServicesContract.View
) : ViewModel() {

    /**
     * Last successful response, null until the first success; searches and item clicks read it
     * instead of calling the server again.
     */
    private var servicesDataRaw: ServicesResponse? = null
    val disposable = CompositeDisposable()
    private val apiObservable = BehaviorSubject.create<ServicesResponse>()
    val itemClicks = object : BaseItemClickListener {
        override fun onItemClick(id: String) {
            // Ids are compared as strings, so a service with a null id matches only the id "-1".
            val service = servicesDataRaw?.data?.firstOrNull { (it.id ?: -1).toString() == id }
            if (service != null) {
                // Elvis binds tighter than ==, so this is true only when isDone is 1.
                view.setDone(id, service.isDone ?: 0 == 1)
            }
        }
    }

    private val useCaseHandler = UseCaseHandler.getInstance()
    /**
     * Stays true until a success brings a non-empty list; it decides between the empty-state row
     * and the no-search-result header.
     */
    var noData: Boolean = true
    private var searchPhrase = ""
    private val servicesData = BehaviorSubject.create<List<BaseAdapterItem>>()
    private val loadingState = BehaviorSubject.create<Boolean>()

    fun loading(): Observable<Boolean> {
        return loadingState
    }

    fun services(): Observable<List<BaseAdapterItem>> {
        return servicesData
    }

    fun start() {
        // The subject keeps its last rows, so calling start again skips the request once any rows
        // were published.
        if (!servicesData.hasValue()) {
            refresh(true)
        }
    }

    init {
        disposable.add(
            apiObservable.subscribeOn(Schedulers.io()).
                map(this::toSortedItems).
                map(this::toBaseAdapterItems).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe { data: List<BaseAdapterItem> ->
                    servicesData.onNext(
                        data
                    )
                }
        )
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }


    private fun toBaseAdapterItems(data: List<Service>): List<BaseAdapterItem> {
        val filteredData = ArrayList<BaseAdapterItem>()
        // Status 3 counts as finished even when isDone is 0, so those services land in the done
        // group, never in the open one. A missing isDone counts as not done.
        val notDone = data.filter { it.isDone != 1 && it.status.toString() != "3" }
        notDone.forEach {
            // The search filter applies only to open services. For example, a phrase matching no
            // open service, with two done services present, yields a spacer, the done header and
            // both done items, with no no-result header.
            if (TextUtils.isEmpty(searchPhrase) || SearchUtils.matches(it.searchStrings, searchPhrase)) {
                filteredData.add(ServiceItem(it, searchPhrase))
            }
        }
        // Same rule as the open filter, inverted, so each service lands in exactly one group, and
        // the order from toSortedItems is kept.
        val done = data.filter { it.isDone == 1 || it.status.toString() == "3" }
        if (done.isNotEmpty()) {
            filteredData.add(SpacerItem("margin1", view.getDimen(R.dimen.dp_16), null))
            filteredData.add(
                HeaderItem(R.string.maintenance_status_done)
            )
            done.forEach {
                filteredData.add(ServiceItem(it, searchPhrase))
            }
        }
        // Only empty when no open service matches and none is done.
        if (filteredData.isEmpty()) {
            // A false noData means the server returned services, so the emptiness comes from the
            // search.
            if (!noData) {
                filteredData.add(
                    HeaderItem(
                        R.string.search_no_result
                    )
                )
            } else {
                filteredData.add(
                    EmptyStateItem(
                        R.string.maintenance_no_data, null, R.drawable.img_messages_empty, true
                    )
                )
            }
        }
        return filteredData
    }

    fun onSearch(phrase: String) {
        searchPhrase = phrase
        // Before the first success nothing is re-emitted, but the stored phrase still applies when
        // data arrives.
        if (servicesDataRaw != null) {
            apiObservable.onNext(servicesDataRaw!!)
        }
    }

    // Open services by status 2, 1, 0 first, then the finished ones
    private fun toSortedItems(data: ServicesResponse): MutableList<Service> {
        // A null list gives an empty result, which toBaseAdapterItems shows as the empty state.
        val serviceList = data.data ?: emptyList()
        var sortedServices = mutableListOf<Service>()
        sortedServices.addAll(serviceList.filter { it.isDone != 1 && it.status.toString() == "2" })
        sortedServices.addAll(serviceList.filter { it.isDone != 1 && it.status.toString() == "1" })
        // Open services whose status is none of 0, 1, 2 or 3 fall in no group and are dropped. For
        // example, open statuses 0, 2, 3 come out as 2, 0, 3.
        sortedServices.addAll(serviceList.filter { it.isDone != 1 && it.status.toString() == "0" })
        sortedServices.addAll(serviceList.filter { it.isDone == 1 || it.status.toString() == "3" })
        return sortedServices
    }


    fun onRefresh(loader: Boolean) {
        refresh(loader)
    }

    private fun refresh(showLoader: Boolean) {
        // With false no loader is shown, yet both callbacks still emit false when the request
        // ends.
        if (showLoader) {
            loadingState.onNext(true)
        }
        val useCase = ServicesUseCase(maintenanceService)
        useCaseHandler.execute(useCase,
            ServicesUseCase.ServicesUseCaseParams(loginManager.getToken(), carId, loginManager.getLanguage()),
            object : UseCase.UseCaseCallback<ApiResponse<ServicesResponse>> {
                override fun onSuccess(response: ApiResponse<ServicesResponse>) {
                    servicesDataRaw = response.data
                    // A null list counts as no data, the same as an empty one.
                    noData =
                        response.data.data?.isEmpty() ?: true
                    servicesDataRaw?.let {
                        apiObservable.onNext(
                            it
                        )
                    }
                    loadingState.onNext(false)
                }

                // A failure leaves the stored response and the last published rows unchanged.
                override fun onError(error: Throwable) {
                    loadingState.onNext(false)
                }
            })
    }


}
