/*
 * Sends one group setting change through UserService.setGroupSetting and returns the ApiResponse
 * that the base UseCase's execute makes of the call.
 */
package com.lanmenia.app.ui.menu_car_map.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.ChangeCarGroupSettingResponse

/** Saves one setting of a vehicle group on the server: type "active" or "enabled", status 1 or 0. */
class ChangeCarGroupSetting(private val userService: UserService) :
    UseCase<ChangeCarGroupSetting.ChangeCarGroupSettingParams, ApiResponse<ChangeCarGroupSettingResponse>>() {

    /**
     * The arguments go to the service as key, groupId, type and status, in the order the params
     * declare them.
     */
    override fun run(params: ChangeCarGroupSettingParams): ApiResponse<ChangeCarGroupSettingResponse> =
        execute(userService.setGroupSetting(params.key, params.groupId, params.type, params.status))

    /**
     * key may be null and is passed on as it is; groupId is an Int here, while the response
     * reports the id as a String.
     */
    class ChangeCarGroupSettingParams(val key: String?, val groupId: Int, val type: String, val status: Int)
}
