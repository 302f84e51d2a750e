/*
 * The user and access answer: the sign-in answer without the key.
 */
package com.lanmenia.app.ui.login.domain.model

class UserResponse(val user: User, val access: Access)
