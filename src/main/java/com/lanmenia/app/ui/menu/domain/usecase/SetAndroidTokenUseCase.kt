/*
 * Registers the push token. run passes the API key, push token, app name and language from its
 * parameters to the user service. It returns the server's reply as the base class's execute gives
 * it.
 */
package com.lanmenia.app.ui.menu.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu.domain.model.SetAndroidTokenResponse

/**
 * Registers the device's push token with the server for the signed-in user.
 */
class SetAndroidTokenUseCase(private val userService: UserService) :
    UseCase<SetAndroidTokenUseCase.SetAndroidTokenParams, ApiResponse<SetAndroidTokenResponse>>() {

    override fun run(params: SetAndroidTokenParams): ApiResponse<SetAndroidTokenResponse> =
        execute(userService.setAndroidToken(params.apiKey, params.token, params.appName, params.language))

    /**
     * The key and token may be null; the app name and language may not.
     */
    class SetAndroidTokenParams(val apiKey: String?, val token: String?, val appName: String, val language: String)
}
