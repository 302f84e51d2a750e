/*
 * The sign-in answer that LoginUseCase returns inside an ApiResponse.
 */
package com.lanmenia.app.ui.login.domain.model

class LoginResponse(val key: String, val user: User, val access: Access)
