/*
 * Territories are listed by GET and added, edited and deleted by form posts; add and edit return
 * the resulting Territory.
 */
package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.TerritoriesResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.Territory
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface TerritoryService {

    /**
     * Needs only the key.
     */
    @GET("territory/list")
    fun getTerritories(@Query("key") key: String?): Call<ApiResponse<TerritoriesResponse>>

    /**
     * No id: the territory is created from its name, lat and lng, and an Int radius.
     */
    @FormUrlEncoded
    @POST("territory/add")
    fun addTerritory(
        @Field("key") key: String?,
        @Field("name") name: String,
        @Field("lat") lat: Double,
        @Field("lng") lng: Double,
        @Field("radius") radius: Int
    ): Call<ApiResponse<Territory>>

    /**
     * Same fields as addTerritory plus the String id of the territory to change.
     */
    @FormUrlEncoded
    @POST("territory/edit")
    fun editTerritory(
        @Field("key") key: String?,
        @Field("id") id: String,
        @Field("name") name: String,
        @Field("lat") lat: Double,
        @Field("lng") lng: Double,
        @Field("radius") radius: Int
    ): Call<ApiResponse<Territory>>

    /**
     * Only the id is needed; the answer's data is typed as Any.
     */
    @FormUrlEncoded
    @POST("territory/delete")
    fun deleteTerritory(@Field("key") key: String?, @Field("id") id: String): Call<ApiResponse<Any>>
}
