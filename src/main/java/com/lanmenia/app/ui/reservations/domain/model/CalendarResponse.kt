package com.lanmenia.app.ui.reservations.domain.model

/** The booking calendar of one period: the bookable vehicles and those that can't be booked. */
class CalendarResponse(val data: Data?) {

    class Data(val active: List<CarCalendarData>?, val inactive: List<CarCalendarData>?)
}

/** One vehicle of the calendar with its bookings in the period and its home object. */
class CarCalendarData(
    val id: Int?,
    val isAtHome: Boolean?,
    val reservations: List<Reservation>?,
    val homeObject: HomeObject?,
    val car: Car?
) {
    class Car(
        val carNumber: String?,
        val carLabel: String?,
        val imgUrl: String?,
        val icon: String?,
        val state: String?,
        val position: Position?
    )

    class Position(val lat: Double?, val lng: Double?, val direction: Int?)
}

/** A booking; from and to are "yyyy-MM-dd'T'HH:mm:ssZ". */
class Reservation(
    val id: Int?,
    val from: String,
    val to: String,
    val comments: String?,
    val driver: Driver?,
    val destinations: List<Destination>?,
    val route: Route?
) {
    class Driver(val id: Int?, val name: String?, val surname: String?)

    class Destination(val address: String?, val lat: Double?, val lng: Double?)

    class Route(val polyline: String?)
}

/** Where a vehicle starts and ends its trips. */
class HomeObject(val id: Int?, val lat: Double?, val lng: Double?)

class SaveReservationResponse(val id: Int?)

class DeleteReservationResponse(val deleted: Boolean?)

/** One booking and its vehicle's home object, for the booking's map. */
class ReservationMapResponse(val data: Reservation?, val homeObject: HomeObject?)
