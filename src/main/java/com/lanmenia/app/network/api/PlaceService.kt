/*
 * Unlike the other services, the key here is a non-null apiKey.
 */
package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.search_destinations.model.GetPlaceResponse
import com.lanmenia.app.ui.search_destinations.model.GetPlacesResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** The places look-up: addresses that match a typed text, and one place's address and position. */
interface PlaceService {

    /**
     * sessionToken and location may be null and are then left out of the query; radius is always
     * sent.
     */
    @GET("place/autocomplete")
    fun autocomplete(
        @Query("input") input: String,
        @Query("key") apiKey: String,
        @Query("sessiontoken") sessionToken: String?,
        @Query("location") location: String?,
        @Query("radius") radius: Int
    ): Call<ApiResponse<GetPlacesResponse>>

    /**
     * placeId is sent as placeid and names the one place to look up.
     */
    @GET("place/details")
    fun details(@Query("key") apiKey: String, @Query("placeid") placeId: String): Call<ApiResponse<GetPlaceResponse>>
}
