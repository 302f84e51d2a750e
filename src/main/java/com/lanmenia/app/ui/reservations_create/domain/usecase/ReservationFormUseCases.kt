/*
 * Wraps three service calls of the booking form as use cases: the driver list, the route through
 * the chosen stops, and the vehicle lists for a period. Each run makes its call and passes it to
 * the base class's execute, which yields the ApiResponse. The params classes carry the request
 * values, including the login token.
 */
package com.lanmenia.app.ui.reservations_create.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.ReservationService
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reservations_create.domain.model.ReservationRouteResponse
import com.lanmenia.app.ui.reservations_create.domain.model.ReservationsVehicleResponse
import com.lanmenia.app.ui.reservations_create.domain.model.UserListingResponse

/** The users who can drive a booking. */
class UserListingUseCase(private val service: UserService) :
    UseCase<UserListingUseCase.UserListingParams, ApiResponse<UserListingResponse>>() {

    override fun run(params: UserListingParams): ApiResponse<UserListingResponse> = execute(service.userListing(params.token, params.search))

    class UserListingParams(val token: String?, val search: String)
}

/** The route from a home object through the destinations. */
class RouteUseCase(private val service: ReservationService) : UseCase<RouteUseCase.RouteParams, ApiResponse<ReservationRouteResponse>>() {

    /**
     * pointsJson is sent as a single string, so the caller must encode the destinations before
     * calling.
     */
    override fun run(params: RouteParams): ApiResponse<ReservationRouteResponse> =
        execute(service.route(params.token, params.objectId, params.pointsJson))

    /**
     * objectId is the home object that the route starts from.
     */
    class RouteParams(val token: String?, val objectId: Int, val pointsJson: String)
}

/** The vehicles free in a period, and the others. */
class VehiclesUseCase(private val service: ReservationService) :
    UseCase<VehiclesUseCase.VehiclesParams, ApiResponse<ReservationsVehicleResponse>>() {

    override fun run(params: VehiclesParams): ApiResponse<ReservationsVehicleResponse> =
        execute(service.vehicles(params.token, params.start, params.end, params.id))

    class VehiclesParams(val token: String?, val start: String, val end: String, val id: String?)
}
