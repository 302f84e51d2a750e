/*
 * Shows the login form, or skips it and opens the menu when the stored preferences already hold a
 * session. Both input fields report their validity to one shared listener, which keeps two flags
 * and makes the login button active only while both are true. A tap runs LoginUseCase through
 * UseCaseHandler. Success stores the session and opens the menu, while failure stops the button's
 * progress and passes the error to ApiErrorHandler.
 */
package com.lanmenia.app

import android.os.Bundle
import android.widget.TextView
import com.lanmenia.app.base.BaseActivity
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.language.LanguageHelper
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.login.domain.model.LoginResponse
import com.lanmenia.app.ui.login.domain.usecase.LoginUseCase
import com.lanmenia.app.ui.menu.MenuFragmentActivity
import com.lanmenia.app.ui.reset_password.ResetPasswordActivity
import com.lanmenia.ui.Button
import com.lanmenia.ui.EditText
import draugiemgroup.mapon.R
import views.ApiErrorView

/**
 * The launcher: the login form, or the menu straight away when a session is stored.
 */
class MainActivity : BaseActivity(), ApiErrorView {

    private val errorHandler = ApiErrorHandler(this, this, this)
    /**
     * Both flags start false, so the button stays disabled until each field has reported valid
     * input.
     */
    private var emailValid = false
    private var passwordValid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a stored session the form is never inflated, and openMenu finishes this activity
        // before the user sees it.
        if (prefs().isLoggedIn()) {
            openMenu()
            return
        }
        setContentView(R.layout.activity_main)
        val email = findViewById<EditText>(R.id.etEmail)
        val password = findViewById<EditText>(R.id.etPassword)
        val login = findViewById<Button>(R.id.bLogin)
        email.setHintText(getString(R.string.email))
        password.setHintText(getString(R.string.password))
        login.setText(getString(R.string.login))
        login.disable()
        // One listener serves both fields, and each callback sets its own flag before rechecking
        // the button.
        val validity = object : EditText.ChangeListener {
            override fun onEmailChanged(validity: Boolean) {
                emailValid = validity
                updateLoginButton(login)
            }

            override fun onPasswordChanged(validity: Boolean) {
                passwordValid = validity
                updateLoginButton(login)
            }
        }
        email.setOnChangeListener(validity)
        password.setOnChangeListener(validity)
        login.setOnClickListener(object : Button.ClickListener {
            override fun onClick() = login(email.text, password.text, login)
        })
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener { ResetPasswordActivity.start(this) }
    }

    private fun updateLoginButton(login: Button) {
        // Either flag being false disables the button again, for example after a valid email is
        // cleared.
        if (emailValid && passwordValid) login.setActiveStyle() else login.disable()
    }

    private fun login(email: String, password: String, login: Button) {
        login.showProgress(true)
        // The email is trimmed before it is sent, while the password goes as typed.
        UseCaseHandler.getInstance().execute(
            LoginUseCase(retrofit.create(UserService::class.java)),
            LoginUseCase.RequestValues(email.trim(), password),
            object : UseCase.UseCaseCallback<ApiResponse<LoginResponse>> {
                override fun onSuccess(response: ApiResponse<LoginResponse>) {
                    // The session is stored first because openMenu reads the language from
                    // prefs().
                    prefs().storeSession(response.data)
                    openMenu()
                }

                override fun onError(t: Throwable) {
                    // Only a failure turns the progress off, since success leaves this screen
                    // instead.
                    login.showProgress(false)
                    errorHandler.reportError(t, 2)
                }
            })
    }

    private fun openMenu() {
        LanguageHelper.apply(this, prefs().getLanguage())
        MenuFragmentActivity.start(this)
        // Finishing removes the login screen, so Back from the menu does not return to it.
        finish()
    }

    override fun logout() = super<BaseActivity>.logout()
}
