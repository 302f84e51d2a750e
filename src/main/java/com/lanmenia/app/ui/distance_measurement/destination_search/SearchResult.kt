package com.lanmenia.app.ui.distance_measurement.destination_search

import com.google.android.libraries.places.api.model.Place
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail

/** A point chosen in the distance measurement's search: an address or a vehicle. */
sealed class SearchResult {
    class PlaceResult(val place: Place) : SearchResult()

    class DetailResult(val detail: Detail) : SearchResult()
}
