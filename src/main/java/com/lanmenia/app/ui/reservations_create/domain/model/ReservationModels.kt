package com.lanmenia.app.ui.reservations_create.domain.model

import com.lanmenia.app.ui.reservations.domain.model.HomeObject

/** A picked destination. */
class SelectedAddress(val address: String, val lat: Double, val lng: Double)

/** The route of the form's destinations: the encoded line, whether the booking lasts longer, its length and duration (ms). */
class MapChildRouteInfo(val route: String, val hasEnoughTime: Boolean, val distance: String, val time: Int)

class ReservationRouteResponse(val data: Data?) {
    class Data(val polyline: String?, val duration: Double?, val distance: String?)
}

/** The vehicles for the form's period: those free then (recommended) and the others. */
class ReservationsVehicleResponse(val data: Data? = null) {
    class Data(val recomended: List<ReservationVehicle>?, val other: List<ReservationVehicle>?)
}

class ReservationVehicle(val id: Int, val number: String?, val label: String?, val thumb: String?, val icon: String?, val home: HomeObject?)

class UserListingResponse(val data: List<UserData>?)

class UserData(val id: Int?, val name: String?, val surname: String?)
