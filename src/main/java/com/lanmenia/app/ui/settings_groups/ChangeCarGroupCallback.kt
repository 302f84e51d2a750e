package com.lanmenia.app.ui.settings_groups

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.ChangeCarGroupSettingResponse

/**
 * Both the response and any error of a group toggle are discarded.
 */
class ChangeCarGroupCallback : UseCase.UseCaseCallback<ApiResponse<ChangeCarGroupSettingResponse>> {
    override fun onError(e: Throwable?) {}

    override fun onSuccess(response: ApiResponse<ChangeCarGroupSettingResponse>) {}
}
