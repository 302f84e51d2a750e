/*
 * Runs a password-reset request screen. onCreate sets the layout, injects dependencies, sets up
 * the toolbar and wires the reset and continue buttons. A reset click reads the email field and a
 * phone value, then runs ResetPasswordUseCase through the shared UseCaseHandler with a
 * Retrofit-built UserService. Success hides the form and shows the success layout, and errors go
 * to ApiErrorHandler, with this activity acting as the ApiErrorMessageView. Injection in onCreate
 * must come before any reset request, because the request reads the injected fields.
 */
package com.lanmenia.app.ui.reset_password

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout

import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.Toolbar

import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseActivity2
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.localisation.getLocalizedString
import com.lanmenia.app.localisation.localize
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.UserService
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.ui.reset_password.domain.model.ResetPasswordResponse
import com.lanmenia.app.utils.PhoneUtils
import com.lanmenia.app.utils.ProgressUtils

import analytics.LoginAnalytics

import views.ApiErrorMessageView

import resetpassword.ResetPasswordUseCase

import com.lanmenia.app.ViewIds as ResourceIds

import draugiemgroup.mapon.R

import javax.inject.Inject

import retrofit2.Retrofit

class ResetPasswordActivity : BaseActivity2(), ApiErrorMessageView {

    private val useCaseHandler = UseCaseHandler.getInstance()

    /**
     * Built when the activity is constructed, before onCreate runs, with this activity passed as
     * all three arguments.
     */
    val errorHandler = ApiErrorHandler(
        this, this, this
    )

    /**
     * These lateinit fields stay unset until the inject call in onCreate, and reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var retrofit: Retrofit

    @Inject
    lateinit var loginManager: LoginManager

    @Inject
    lateinit var loginAnalytics: LoginAnalytics

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ResourceIds.toolbar))

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_action_back_white_png
            )
        )
    }

    private fun onResetClicked(view: View) {
        requestPasswordReset()
    }

    private fun onContinueClicked(view: View) {
        finish()
    }

    /**
     * Records the request in analytics first, then sends the typed email, the phone value and the
     * language from loginManager in one request, so no network call is made before tracking.
     */
    private fun requestPasswordReset() {
        loginAnalytics.trackResetRequest()

        val email = findViewById<TextInputEditText>(ResourceIds.emailInput).text.toString()

        // Fall back to the second lookup when the first one yields nothing
        var phone = PhoneUtils.getPhone(true)
        if (phone.isEmpty()) {
            phone = PhoneUtils.getPhone(false)
        }

        // Each click builds a new use case and a new UserService from the injected Retrofit, and
        // the result arrives only through the callback below.
        useCaseHandler.execute(
            ResetPasswordUseCase(retrofit.create(UserService::class.java)),
            ResetPasswordUseCase.RequestValues(email, phone, loginManager.getLanguage()),
            object : UseCase.Callback<ApiResponse<ResetPasswordResponse>>() {
                override fun onError(e: Throwable) {
                    errorHandler.reportError(e, 1)
                }

                override fun onSuccess(response: ApiResponse<ResetPasswordResponse>) {
                    showSuccessState()
                }
            }
        )
    }

    /**
     * ProgressUtils.hide runs before the views are swapped, and the success path is the only place
     * this method is called.
     */
    private fun showSuccessState() {
        ProgressUtils.hide(this)

        findViewById<ConstraintLayout>(ResourceIds.formLayout).visibility = View.GONE
        findViewById<RelativeLayout>(ResourceIds.successLayout).visibility = View.VISIBLE
    }

    override fun onDismiss() {
    }

    override fun closeScreen() {
        finish()
    }

    /**
     * The error argument is ignored, and the email field always shows the localized invalid-email
     * message.
     */
    override fun showError(error: String) {
        findViewById<TextInputLayout>(ResourceIds.emailInputLayout).setErrorEnabled(true)
        findViewById<TextInputLayout>(ResourceIds.emailInputLayout).error = getLocalizedString(R.string.error_reset_invalid_email)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBarColor(R.color.colorPrimaryDark)

        // Must run before setupToolbar and the findViewById calls below, since those look up views
        // in this layout.
        setContentView(R.layout.activity_reset_password)

        (application as App).getAppComponent().inject(this)

        setupToolbar()

        findViewById<AppCompatButton>(ResourceIds.bReset).localize()
        findViewById<AppCompatButton>(ResourceIds.bReset).setOnClickListener(this::onResetClicked)
        findViewById<AppCompatButton>(ResourceIds.bContinue).localize()
        findViewById<AppCompatButton>(ResourceIds.bContinue).setOnClickListener(this::onContinueClicked)
        findViewById<TextInputEditText>(ResourceIds.emailInput).hint = getLocalizedString(R.string.email)

        (applicationContext as App).trackEvent("ResetPassword", "open")
    }

    /**
     * The home arrow finishes the activity, but the method still returns whatever the superclass
     * reports instead of consuming the event itself.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        loginAnalytics.trackScreenStart()
    }

    companion object {
        /**
         * Opens this screen from any Context with a plain explicit Intent that carries no extras.
         */
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, ResetPasswordActivity::class.java))
        }
    }
}
