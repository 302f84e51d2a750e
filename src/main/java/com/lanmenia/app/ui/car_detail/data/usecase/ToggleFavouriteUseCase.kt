/*
 * Sends a car's favourite flag to the server through CarService and returns the wrapped answer.
 */
package com.lanmenia.app.ui.car_detail.data.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.CarService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.car_detail.domain.model.FavouriteResponse

/**
 * Makes the car one of the user's favourites (fav 1) or not (fav 0).
 */
class ToggleFavouriteUseCase(private val carService: CarService) :
    UseCase<ToggleFavouriteUseCase.Params, ApiResponse<FavouriteResponse>>() {

    /**
     * Calls setFavorite with the params as given, and the base class's execute turns that call
     * into the returned ApiResponse.
     */
    override fun run(params: Params): ApiResponse<FavouriteResponse> =
        execute(carService.setFavorite(params.apiKey, params.carId, params.fav))

    class Params(val apiKey: String?, val carId: String, val fav: Int)
}
