package com.lanmenia.app.ui.settings_groups

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.menu_car_map.domain.model.ChangeCarGroupSettingResponse

/**
 * The response of a group toggle is discarded; an error goes to onFailure.
 */
class ChangeCarGroupCallback(private val onFailure: () -> Unit) : UseCase.UseCaseCallback<ApiResponse<ChangeCarGroupSettingResponse>> {
    override fun onError(e: Throwable?) = onFailure()

    override fun onSuccess(response: ApiResponse<ChangeCarGroupSettingResponse>) {}
}
