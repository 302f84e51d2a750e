package resetpassword

import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reset_password.domain.model.ResetPasswordResponse

/**
 * Asks the server to send the account's owner a link to set a new password.
 */
class ResetPasswordUseCase(private val userService: UserService) :
    UseCase<ResetPasswordUseCase.RequestValues, ApiResponse<ResetPasswordResponse>>() {

    override fun run(params: RequestValues): ApiResponse<ResetPasswordResponse> =
        execute(userService.resetPassword(params.email, params.phone, params.language))

    class RequestValues(val email: String, val phone: String, val language: String)
}
