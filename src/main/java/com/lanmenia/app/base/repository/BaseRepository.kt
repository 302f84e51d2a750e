/*
 * Runs a suspending Retrofit call and returns an ApiResponse holding either the body or an
 * ApiError, catching any Throwable the call throws.
 */
package com.lanmenia.app.base.repository

import com.lanmenia.app.base.network.ApiError
import com.lanmenia.app.base.networking.ApiResponse

interface BaseRepository {
    suspend fun <T> safeApiResult(call: suspend () -> retrofit2.Response<T>): ApiResponse<out T> {
        try {
            val response = call()

            if (response.isSuccessful)
                // A successful status with a null body is still reported as a ResourceError.
                return response.body()?.let { ApiResponse(it, null) } ?: ApiResponse(null, ApiError.ResourceError())

            // Only the listed status codes map to timeout or network errors; any other
            // unsuccessful code becomes ServerError.
            val apiError = when (response.code()) {
                100 -> ApiError.TimeoutError()
                103 -> ApiError.NetworkError()
                104 -> ApiError.NetworkError()
                105 -> ApiError.TimeoutError()
                106 -> ApiError.TimeoutError()
                else -> ApiError.ServerError()
            }

            return ApiResponse(null, apiError)
        } catch (throwable: Throwable) {
            // Exceptions from the call, as opposed to status codes, are mapped to an ApiError
            // here.
            val error = ApiError.ThrowableMapper.map(throwable)
            return ApiResponse(null, error)
        }
    }
}
