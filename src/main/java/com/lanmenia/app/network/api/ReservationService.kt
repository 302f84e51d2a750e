package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reservations.domain.model.CalendarResponse
import com.lanmenia.app.ui.reservations.domain.model.DeleteReservationResponse
import com.lanmenia.app.ui.reservations.domain.model.ReservationMapResponse
import com.lanmenia.app.ui.reservations.domain.model.SaveReservationResponse
import com.lanmenia.app.ui.reservations_create.domain.model.ReservationRouteResponse
import com.lanmenia.app.ui.reservations_create.domain.model.ReservationsVehicleResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** Bookings: the calendar of the vehicles, creating, changing and deleting a booking, its vehicles and route. */
interface ReservationService {

    /** The bookable vehicles with their bookings between start and end ("yyyy-MM-dd HH:mm:ss", the user's zone). */
    @GET("reservation/calendar")
    fun calendar(@Query("key") key: String?, @Query("start") start: String, @Query("end") end: String): Call<ApiResponse<CalendarResponse>>

    /** Creates a booking, or changes the one whose "id" the params hold. */
    @FormUrlEncoded
    @POST("reservation/save")
    fun save(@Field("key") key: String?, @FieldMap params: Map<String, String>): Call<ApiResponse<SaveReservationResponse>>

    @FormUrlEncoded
    @POST("reservation/delete")
    fun delete(@Field("key") key: String?, @Field("id") id: Int): Call<ApiResponse<DeleteReservationResponse>>

    /** The vehicles free between start and end (recommended) and the others; id is the booking being changed. */
    @GET("reservation/vehicles")
    fun vehicles(
        @Query("key") key: String?,
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("id") id: String?
    ): Call<ApiResponse<ReservationsVehicleResponse>>

    /** The route from the home object through the points (a JSON array of lat and lng) and back. */
    @FormUrlEncoded
    @POST("reservation/route")
    fun route(@Field("key") key: String?, @Field("object_id") objectId: Int, @Field("points") points: String): Call<ApiResponse<ReservationRouteResponse>>

    /** One booking with its vehicle's home object. */
    @GET("reservation/get")
    fun get(@Query("key") key: String?, @Query("id") id: Int): Call<ApiResponse<ReservationMapResponse>>
}
