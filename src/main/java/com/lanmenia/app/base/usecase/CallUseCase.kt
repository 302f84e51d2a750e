package com.lanmenia.app.base.usecase

import com.lanmenia.app.network.api.response.ApiResponse
import retrofit2.Call

/** A use case that runs one server call, for screens that make a single request. */
class CallUseCase<T> : UseCase<Call<ApiResponse<T>>, ApiResponse<T>>() {
    override fun run(params: Call<ApiResponse<T>>): ApiResponse<T> = execute(params)
}
