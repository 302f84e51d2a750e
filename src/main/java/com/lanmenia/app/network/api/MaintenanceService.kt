/*
 * Retrofit calls for vehicle maintenance: overdue items, fleet, services, repairs, documents, one
 * car's data and its picture upload. Reads are GETs with query parameters; marking a service done
 * is a form post, and the upload is multipart.
 */
package com.lanmenia.app.network.api

import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.maintenance.fragments.fleet.domain.model.FleetResponse
import com.lanmenia.app.ui.maintenance.fragments.repairs.domain.model.RepairCostsResponse
import com.lanmenia.app.ui.maintenance.fragments.services.model.ServicesResponse
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model.MaintenanceDetailCarResponse
import com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model.SendFileResponse
import com.lanmenia.app.ui.maintenance_detail.fragments.documents.DocumentsResponse
import com.lanmenia.app.ui.menu.domain.model.Overdue
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface MaintenanceService {

    /**
     * Needs only the key.
     */
    @GET("maintenance/overdue")
    fun getOverdue(@Query("key") key: String?): Call<ApiResponse<Overdue>>

    /**
     * userId is required here and in getRepairCosts.
     */
    @GET("maintenance/fleet")
    fun getFleet(@Query("key") key: String?, @Query("user_id") userId: Int): Call<ApiResponse<FleetResponse>>

    /**
     * A null carId drops car_id from the query string entirely.
     */
    @GET("maintenance/services")
    fun getServices(@Query("key") key: String?, @Query("car_id") carId: String?, @Query("language") language: String): Call<ApiResponse<ServicesResponse>>

    /**
     * The answer's data is typed as Any, so callers get no model for it.
     */
    @FormUrlEncoded
    @POST("maintenance/service_done")
    fun setServiceDone(@Field("key") key: String?, @Field("id") id: String): Call<ApiResponse<Any>>

    /**
     * carId may be null, which leaves car_id out.
     */
    @GET("maintenance/repairs")
    fun getRepairCosts(@Query("key") key: String?, @Query("user_id") userId: Int, @Query("car_id") carId: String?): Call<ApiResponse<RepairCostsResponse>>

    /**
     * Same nullable carId rule as getServices.
     */
    @GET("maintenance/documents")
    fun getDocuments(@Query("key") key: String?, @Query("car_id") carId: String?): Call<ApiResponse<DocumentsResponse>>

    /**
     * Unlike the list calls, carId is required here.
     */
    @GET("maintenance/car")
    fun getCarData(@Query("key") key: String?, @Query("car_id") carId: String, @Query("language") language: String): Call<ApiResponse<MaintenanceDetailCarResponse>>

    /**
     * key and car_id ride in the URL and the file in the multipart body; the part passed in
     * carries its own name and headers, since the annotation names none.
     */
    @Multipart
    @POST("maintenance/car_image")
    fun sendFile(@Query("key") key: String?, @Query("car_id") carId: String, @Part file: MultipartBody.Part): Call<ApiResponse<SendFileResponse>>
}
