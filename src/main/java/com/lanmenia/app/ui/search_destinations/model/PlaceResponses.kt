package com.lanmenia.app.ui.search_destinations.model

/** The addresses that match a typed text; status is "OK" when there are some. */
class GetPlacesResponse(val status: String?, val predictions: List<Prediction>?) {
    class Prediction(val place_id: String?, val description: String?)
}

/** One place's address and position; status is "OK" when it was found. */
class GetPlaceResponse(val status: String? = null, val result: Result? = null) {
    class Result(val formatted_address: String?, val geometry: Geometry?)
    class Geometry(val location: Location?)
    class Location(val lat: Double?, val lng: Double?)
}
