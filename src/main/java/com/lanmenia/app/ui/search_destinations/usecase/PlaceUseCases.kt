/*
 * Wraps two place lookups: autocomplete for typed text, and details for one place id. Each run
 * makes the service call and hands it to the base class's execute.
 */
package com.lanmenia.app.ui.search_destinations.usecase

import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.PlaceService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.search_destinations.model.GetPlaceResponse
import com.lanmenia.app.ui.search_destinations.model.GetPlacesResponse

/** The addresses that match a typed text, nearest the user's location first when it is known. */
class GetPlaces(private val service: PlaceService) : UseCase<GetPlaces.RequestValues, ApiResponse<GetPlacesResponse>>() {

    /**
     * The location is sent as "lat,lng", for example "56.95,24.1". Without a location, null is
     * passed and radiusMeters is still sent.
     */
    override fun run(params: RequestValues): ApiResponse<GetPlacesResponse> = execute(
        service.autocomplete(params.input, params.apiKey, params.sessionToken, params.location?.let { "${it.latitude},${it.longitude}" }, params.radiusMeters)
    )

    class RequestValues(val input: String, val apiKey: String, val sessionToken: String?, val location: LatLng?, val radiusMeters: Int)
}

/** One place's address and position. */
class GetPlace(private val service: PlaceService) : UseCase<GetPlace.RequestValues, ApiResponse<GetPlaceResponse>>() {

    override fun run(params: RequestValues): ApiResponse<GetPlaceResponse> = execute(service.details(params.apiKey, params.placeId))

    class RequestValues(val apiKey: String, val placeId: String)
}
