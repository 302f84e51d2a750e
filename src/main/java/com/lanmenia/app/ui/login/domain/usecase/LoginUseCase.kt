package com.lanmenia.app.ui.login.domain.usecase

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.login.domain.model.LoginResponse

/**
 * Signs in with email and password; the answer carries the API token, the user and the access.
 */
class LoginUseCase(private val userService: UserService) :
    UseCase<LoginUseCase.RequestValues, ApiResponse<LoginResponse>>() {

    override fun run(params: RequestValues): ApiResponse<LoginResponse> =
        execute(userService.login(params.email, params.password))

    class RequestValues(val email: String, val password: String)
}
