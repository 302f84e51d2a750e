/*
 * run builds the service's setAlertsRead request from Params and hands it to the base class's
 * execute, returning the ApiResponse that comes back.
 */
package com.lanmenia.app.features.notifications.domain.alerts.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.notifications.menu.domain.holder.SetAlertsReadResponse

/**
 * Marks the car's alerts read for the signed-in user.
 */
class SetAlertsReadUseCase(private val userService: UserService) :
    UseCase<SetAlertsReadUseCase.Params, ApiResponse<SetAlertsReadResponse>>() {

    override fun run(params: Params): ApiResponse<SetAlertsReadResponse> =
        execute(userService.setAlertsRead(params.apiKey, params.carId))

    /**
     * apiKey may be null and is passed on as it is; carId is required.
     */
    class Params(val apiKey: String?, val carId: String)
}
