package com.lanmenia.app.cardetail.keys

/** The extras that open a vehicle's maintenance detail: the vehicle, its name and the kind of item. */
object CarDetailKeys {
    const val carIdKey = "car_id"
    const val carTypeKey = "car_type"
    const val carNameKey = "car_name"

    const val licenceType = "licence"
    const val otherType = "other"
}
