/*
 * Declares the form's row types as plain holders of the data and subjects that each row's child
 * controller needs. Rows given the same subject instance, such as homeObservable in the vehicles
 * and map rows, can pass values between their controllers.
 */
package com.lanmenia.app.ui.reservations_create.domain.model

import com.google.android.gms.maps.model.LatLng
import com.lanmenia.app.ui.menu_car_map.domain.model.DriverData
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.Calendar
import java.util.TimeZone

/** The rows of the booking form that CreateReservationActivity builds its child controllers from. */
class DatesReservationsListItem(
    val startDate: Calendar,
    val endDate: Calendar,
    val datesObservable: PublishSubject<Boolean>,
    val tz: TimeZone,
    val routeObservable: BehaviorSubject<MapChildRouteInfo>
) : ReservationListItem()

class MapReservationsListItem(
    val homeObservable: BehaviorSubject<Pair<Int, LatLng>>,
    val addressObservable: BehaviorSubject<MutableList<SelectedAddress>>,
    val routeObservable: BehaviorSubject<MapChildRouteInfo>,
    val reservationID: String?
) : ReservationListItem()

/**
 * selectedID is the vehicle to preselect, matched against ReservationVehicle.id.
 */
class VehiclesReservationListItem(
    val recommendedList: List<ReservationVehicle>,
    val otherList: List<ReservationVehicle>,
    val selectedID: Int,
    val homeObservable: BehaviorSubject<Pair<Int, LatLng>>
) : ReservationListItem()

class DeleteButtonReservationListItem(val deleteObservable: PublishSubject<Boolean>) : ReservationListItem()

/**
 * When initialID is null or empty, the drivers row preselects userId.
 */
class DriversReservationListItem(val driversList: List<DriverData>, val userId: String, val initialID: String?) : ReservationListItem()
