/*
 * The user part of the sign-in and user answers; each text field may be null, and a missing
 * companyId reads as 0.
 */
package com.lanmenia.app.ui.login.domain.model

import com.google.gson.annotations.SerializedName

class User(
    val id: Int,
    val name: String?,
    val email: String?,
    val language: String?,
    val timezone: String?,
    @SerializedName("distance_unit") val distanceUnit: String?,
    @SerializedName("fuel_unit") val fuelUnit: String?,
    @SerializedName("company_id") val companyId: Int = 0
)
