/*
 * Carries the server's answer to a password reset: whether it was sent.
 */
package com.lanmenia.app.ui.reset_password.domain.model

class ResetPasswordResponse(val sent: Boolean)
