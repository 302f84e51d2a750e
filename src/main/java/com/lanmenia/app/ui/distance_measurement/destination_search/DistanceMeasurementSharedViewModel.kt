/*
 * Holds search state shared by the distance measurement screens. Query text is routed by the
 * selected tab into the address or vehicle StateFlow. Picked places and vehicles are routed into
 * the origin or destination event flow, chosen by the target that selectOrigin or
 * selectDestination sets. Call one of those before selectPlace or selectVehicle.
 */
package com.lanmenia.app.ui.distance_measurement.destination_search

import com.google.android.libraries.places.api.model.Place
import com.lanmenia.app.base.BaseViewModel
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DistanceMeasurementSharedViewModel : BaseViewModel() {
    private val _addressQueryFlow = MutableStateFlow("")
    val addressQueryFlow: StateFlow<String> = _addressQueryFlow

    private val _vehicleQueryFlow = MutableStateFlow("")
    val vehicleQueryFlow: StateFlow<String> = _vehicleQueryFlow

    /**
     * The default MutableSharedFlow has no replay, so a result emitted while nothing collects is
     * not delivered to later collectors.
     */
    private val _originFlow = MutableSharedFlow<SearchResult>()
    val originEventsFlow: SharedFlow<SearchResult> = _originFlow

    private val _destinationFlow = MutableSharedFlow<SearchResult>()
    val destinationEventsFlow: SharedFlow<SearchResult> = _destinationFlow

    /**
     * Starts as null and stays null until selectOrigin or selectDestination runs.
     */
    private var _target: String? = null
    val target get() = _target

    private var selectedTab: SearchTab = SearchTab.ADDRESS_TAB

    companion object {
        /**
         * Maps a tab position to a tab, for example 1 gives VEHICLE_TAB; any position other than 0
         * or 1 throws.
         */
        fun Int.toSearchTab() = when (this) {
            0 -> SearchTab.ADDRESS_TAB
            1 -> SearchTab.VEHICLE_TAB
            else -> throw Throwable("toSearchTab() Wrong position exception")
        }

        enum class SearchTab {
            ADDRESS_TAB, VEHICLE_TAB
        }
    }

    // Routes the result to the origin or destination flow, depending on the selected target
    private fun sendResult(result: SearchResult) {
        viewModelScope.launch {
            // Any target except "origin" goes to the destination flow, including null before
            // either select call.
            when (_target == "origin") {
                true -> _originFlow.emit(result)
                false -> _destinationFlow.emit(result)
            }
        }
    }

    fun selectPlace(place: Place) {
        sendResult(SearchResult.PlaceResult(place))
    }

    fun selectDestination() {
        _target = "destination"
    }

    fun selectOrigin() {
        _target = "origin"
    }

    fun onSearchQuery(query: String) {
        viewModelScope.launch {
            // Only the active tab's flow receives the query; the other flow keeps its last text.
            when (selectedTab) {
                SearchTab.ADDRESS_TAB -> _addressQueryFlow.emit(query)
                SearchTab.VEHICLE_TAB -> _vehicleQueryFlow.emit(query)
            }
        }
    }

    fun onTabChange(selectedTab: SearchTab) {
        // The tab is stored first, so later onSearchQuery calls and the launch below route to the
        // new tab.
        this.selectedTab = selectedTab
        viewModelScope.launch {
            when (this@DistanceMeasurementSharedViewModel.selectedTab) {
                SearchTab.ADDRESS_TAB -> _addressQueryFlow.emit(_addressQueryFlow.value)
                SearchTab.VEHICLE_TAB -> _vehicleQueryFlow.emit(_vehicleQueryFlow.value)
            }
        }
    }

    fun selectVehicle(detail:Detail) {
        sendResult(SearchResult.DetailResult(detail))
    }
}
