package com.lanmenia.app.ui.settings_live_map

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.settings_live_map.model.MapSettingResponse

/** The answer to a saved map setting is not used: the setting is already kept on the device. */
class MapSettingCallback : UseCase.UseCaseCallback<ApiResponse<MapSettingResponse>> {
    override fun onSuccess(response: ApiResponse<MapSettingResponse>) {
    }

    override fun onError(e: Throwable?) {
    }

}
