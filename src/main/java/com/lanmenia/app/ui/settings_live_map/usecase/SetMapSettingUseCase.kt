/*
 * Saves one map setting on the server: run takes the token, the setting's name and its value from
 * Params and hands the service call to execute, returning the server's answer.
 */
package com.lanmenia.app.ui.settings_live_map.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.settings_live_map.model.MapSettingResponse

/** Saves one of the user's map settings (see MapSetting) on the server. */
class SetMapSettingUseCase(private val userService: UserService) : UseCase<SetMapSettingUseCase.Params, ApiResponse<MapSettingResponse>>() {

    override fun run(params: Params): ApiResponse<MapSettingResponse> =
        execute(userService.setMapSetting(params.token, params.setting, params.value))

    /**
     * The token may be null.
     */
    class Params(val token: String?, val setting: String, val value: String)
}
