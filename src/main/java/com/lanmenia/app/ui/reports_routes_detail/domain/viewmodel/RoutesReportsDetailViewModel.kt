/*
 * Pages through one vehicle's stops for the period and turns each page into list rows. loadData
 * shows the full-screen loader and asks for page 0; the list's load-more listener then asks for
 * the page after the last one that loaded. Every stop received is kept by id, so a row's tap can
 * be resolved back to its data and passed to the view with the tapped row. Pages go out through a
 * PublishSubject, so a subscriber only gets pages that arrive after it subscribes, while the
 * loader is a BehaviorSubject that replays its latest value.
 */
package com.lanmenia.app.ui.reports_routes_detail.domain.viewmodel

import android.arch.lifecycle.ViewModel
import android.view.View
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseAdapterItem
import com.lanmenia.app.base.BaseItemClickListener
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.interfaces.ContainerClickListener
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.ReportsService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.car_detail.fragments.alerts.adapter.items.LoadingItem
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.reports_routes_detail.RoutesReportsDetailContract
import com.lanmenia.app.ui.reports_routes_detail.data.usecase.RouteStopsUseCase
import com.lanmenia.app.ui.reports_routes_detail.domain.holders.RouteStopItem
import com.lanmenia.app.ui.reports_routes_detail.domain.model.RouteStopItemData
import com.lanmenia.app.ui.reports_routes_detail.domain.model.RouteStopsResponse
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import listeners.OnLoadMoreListener
import retrofit2.Retrofit
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * One vehicle's stops in the period, a page at a time. Each page goes to the list as (whether the
 * list has ended, its rows); while another page follows, the rows end with a LoadingItem.
 */
class RoutesReportsDetailViewModel(
    private val loginManager: LoginManager,
    retrofit: Retrofit,
    private val start: Calendar,
    private val end: Calendar,
    private val detail: Detail,
    private val view: RoutesReportsDetailContract.View,
    private val apiErrorHandler: ApiErrorHandler
) : ViewModel() {

    private val service = retrofit.create(ReportsService::class.java)
    /**
     * Each emission carries only the newly loaded page's rows, not the whole list.
     */
    private val list = PublishSubject.create<Pair<Boolean, List<BaseAdapterItem>>>()
    /**
     * Starts false and replays its latest value to each new subscriber.
     */
    private val loader = BehaviorSubject.createDefault(false)
    /**
     * Filled from every loaded page and never cleared; a stop id received twice keeps the newer
     * data.
     */
    private val stops = HashMap<String, RouteStopItemData>()
    /**
     * Index of the last page that loaded; it only changes on success.
     */
    private var page = 0

    // Stop rows report their clicks themselves, with the row to grow the map out of.
    private val itemClick = object : BaseItemClickListener {
        override fun onItemClick(id: String) {
        }
    }

    private val stopClick = object : ContainerClickListener {
        override fun onContainerClick(id: String, view: View) {
            // An id that is not in the map is ignored.
            stops[id]?.let { this@RoutesReportsDetailViewModel.view.openLocation(it, view) }
        }
    }

    private val loadMoreListener = object : OnLoadMoreListener {
        override fun onLoadMore() {
            // After pages 0 and 1 have loaded, this asks for page 2.
            loadPage(page + 1)
        }
    }

    fun getItemClickListener(): BaseItemClickListener = itemClick

    fun getLoadMoreListener(): OnLoadMoreListener = loadMoreListener

    fun getListObservable(): Observable<Pair<Boolean, List<BaseAdapterItem>>> = list

    fun getLoaderObservable(): Observable<Boolean> = loader

    /** Loads the first page, with the full-screen loader. */
    fun loadData() {
        loader.onNext(true)
        loadPage(0)
    }

    private fun loadPage(number: Int) {
        // Locale.US keeps the digits of the sent start and end in plain ASCII.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        UseCaseHandler.getInstance().execute(RouteStopsUseCase(service),
            RouteStopsUseCase.RequestValues(loginManager.getToken(), detail.id, format.format(start.time), format.format(end.time), number),
            object : UseCase.UseCaseCallback<ApiResponse<RouteStopsResponse>> {
                override fun onSuccess(response: ApiResponse<RouteStopsResponse>) {
                    // Set before the rows are emitted, so a load-more triggered by the new rows
                    // asks for the page after this one.
                    page = number
                    // Emitted for every page, including load-more pages, where the loader was not
                    // turned on.
                    loader.onNext(false)
                    val items = mutableListOf<BaseAdapterItem>()
                    response.data.stops.forEach {
                        stops[it.id] = it
                        items.add(RouteStopItem(it, stopClick))
                    }
                    // Only added when the server reports another page, e.g. 20 stops with hasMore
                    // true give 21 rows sent as (false, rows).
                    if (response.data.hasMore) items.add(LoadingItem())
                    list.onNext(Pair(!response.data.hasMore, items))
                }

                // The list stays open for another try, except when its first page failed.
                override fun onError(t: Throwable?) {
                    loader.onNext(false)
                    apiErrorHandler.handleException(t)
                    // A failed page 0 emits (true, empty); a later page emits (false, empty) and
                    // page keeps the last successful number, so the next load-more asks for this
                    // same page again.
                    list.onNext(Pair(number == 0, emptyList()))
                }
            })
    }
}
