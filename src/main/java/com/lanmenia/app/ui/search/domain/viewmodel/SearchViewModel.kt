/*
 * Filters the vehicles received through carsObserver and pushes the results to the view. Every
 * change of vehicles, query or filter reruns update, which counts the matches for each tab and
 * lists those that pass the current filter.
 */
package com.lanmenia.app.ui.search.domain.viewmodel

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import com.lanmenia.app.ui.search.list.items.NoDataItem
import com.lanmenia.app.ui.search.list.items.VehicleItem
import com.lanmenia.app.utils.SearchUtils
import draugiemgroup.mapon.R

/**
 * The vehicle search: the vehicles whose number or name holds the query, counted for each tab and
 * listed for the chosen one. Filters: 0 all, 1 driving, 2 standing, 4 no data.
 */
class SearchViewModel(private val view: SearchContractView) : ViewModel() {

    private var cars: List<Detail> = emptyList()
    private var query = ""
    private var filter = 0

    /**
     * An error goes to the view and keeps the old vehicle list. A null value is ignored.
     */
    private val carsObserver = Observer<CarDataWrapper> { data ->
        val failure = data?.throwable
        if (failure != null) view.handleError(failure)
        else if (data != null) {
            cars = data.dataList
            update()
        }
    }

    fun getCarsObserver(): Observer<CarDataWrapper> = carsObserver

    fun setSearchQuery(query: String) {
        this.query = query
        update()
    }

    fun setFilter(filter: Int) {
        this.filter = filter
        update()
    }

    private fun update() {
        val found = cars.filter { SearchUtils.matches(it.nr, query) || SearchUtils.matches(it.label, query) }
        // The counts follow the order of filters (0, 1, 2, 4), which matches the tabs All,
        // Driving, Standing and No data.
        view.setTabTitles(filters.map { tab -> found.count { it.passes(tab) } })
        val shown = found.filter { it.passes(filter) }
        // An empty result shows a single NoDataItem, so the list is never blank.
        view.setData(
            if (shown.isEmpty()) listOf(NoDataItem(view.resolveString(R.string.search_no_result), R.drawable.ic_vehicle_car))
            else shown.map { VehicleItem(it, opensDetails = true) }
        )
    }

    companion object {
        private val filters = listOf(0, 1, 2, 4)

        private fun Detail.passes(filter: Int) = when (filter) {
            1 -> state == "driving"
            2 -> state == "standing"
            // Filter 3, or any other unknown value, passes every vehicle, the same as 0.
            4 -> state == "no_data"
            else -> true
        }
    }
}
