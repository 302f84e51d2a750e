/*
 * Lets the user type a problem report and send it to the support service. Retrofit and
 * LoginManager are injected in onCreate, before the views are set up, because sending needs both.
 * A send checks for text and shows a full-screen loader. It then runs SendProblemReportUseCase on
 * the shared UseCaseHandler with the login token, the message and fixed metadata strings. The
 * callback hides the loader and, only while the activity is started, shows a confirmation and
 * clears the text or hands the error to ApiErrorHandler.
 */
package com.lanmenia.app.ui.settings_problem

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import com.lanmenia.app.base.BaseLanguageActivity
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.base.usecase.UseCaseHandler
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.network.api.response.ApiResponse
import com.lanmenia.app.network.api.ApiErrorHandler
import com.lanmenia.app.network.api.SupportService
import com.lanmenia.app.ui.settings_problem.model.ReportProblemResponse
import com.lanmenia.app.ui.settings_problem.usecase.SendProblemReportUseCase
import com.lanmenia.app.utils.KeyboardUtils
import draugiemgroup.mapon.R
import kotlinx.android.synthetic.main.activity_report_problem.*
import retrofit2.Retrofit
import javax.inject.Inject

class ReportProblemActivity : BaseLanguageActivity(), BaseApiViewInterface {

    /**
     * Both fields are lateinit and are set by the inject call in onCreate; reading either before
     * that throws.
     */
    @Inject lateinit var retrofit: Retrofit
    @Inject lateinit var loginManager: LoginManager
    /**
     * Assigned in onCreate and used only by the error callback in sendFeedback.
     */
    lateinit var apiErrorHandler: ApiErrorHandler

    /**
     * True only between onStart and onStop; request callbacks show their toast or error and clear
     * the text only while it is set.
     */
    var viewActive = false
    /**
     * The same handler instance is returned on every call, and requests are started through it.
     */
    val useCaseHandler = UseCaseHandler.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorPrimaryDark)
        setContentView((R.layout.activity_report_problem))
        (application as App).getAppComponent().inject(this)
        apiErrorHandler = ApiErrorHandler(this, this, this)
        initToolbar()
        initViews()
        (application as App).trackEvent("SettingsReportProblem", "open")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        viewActive = true
    }

    override fun onStop() {
        super.onStop()
        viewActive = false
    }

    private fun initViews() {
        bSend.setOnClickListener {
            sendFeedback()
        }

        // Tapping anywhere in the text container focuses the message field and opens the keyboard.
        llText.setOnClickListener {
            etMessage.requestFocus()
            KeyboardUtils.showKeyboard(etMessage, this)
        }
    }

    private fun canSend(): Boolean {
        // TextUtils.isEmpty rejects only zero length, so a message made only of spaces still
        // counts as sendable.
        return !TextUtils.isEmpty(etMessage.text.toString())
    }

    fun initToolbar() {
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_action_back_white_png))
    }

    companion object {
        fun start(ctx: Context) {
            val starter = Intent(ctx, ReportProblemActivity::class.java)
            ctx.startActivity(starter)
        }
    }

    fun sendFeedback() {
        // An empty message shows a hint toast and returns before any loader or request.
        if (!canSend()) {
            Toast.makeText(this, R.string.report_enter_message, Toast.LENGTH_LONG).show()
            return
        }

        // A new service and use case are created on each send, so repeated taps start separate
        // requests.
        val service = retrofit.create(SupportService::class.java)
        val useCase = SendProblemReportUseCase(service)
        // The token is read from loginManager at send time, and the typed text becomes the message
        // body.
        val params = SendProblemReportUseCase.Params(loginManager.token,
                "App problem report",
                etMessage.text.toString(),
                "com.example.fleet",
                "4.2.2",
                "250")

        (application as App).trackEvent("SettingsReportProblem", "send")

        // The loader is hidden by the callback even after onStop, so it is gone when the user
        // returns.
        toggleLoader(true)
        useCaseHandler.execute(useCase, params, object : UseCase.UseCaseCallback<ApiResponse<ReportProblemResponse>> {
            override fun onSuccess(response: ApiResponse<ReportProblemResponse>) {
                // Results arriving after onStop hide the loader but show no toast and keep the text.
                toggleLoader(false)
                if (viewActive) {
                    Toast.makeText(this@ReportProblemActivity, R.string.report_submitted, Toast.LENGTH_LONG).show()
                    etMessage.text.clear()
                }
            }

            override fun onError(e: Throwable?) {
                toggleLoader(false)
                // Errors that arrive after onStop are dropped without reaching the error handler.
                if (viewActive) {
                    apiErrorHandler.handleException(e)
                }
            }

        })
    }

    /**
     * Shows or hides the full-screen loader; GONE also removes it from layout.
     */
    fun toggleLoader(show: Boolean) {
        rlLoaderFull.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Required by BaseApiViewInterface; a logout request does nothing on this screen.
     */
    override fun doLogout() {
    }

    /**
     * Closes this screen when asked through the view interface.
     */
    override fun closeActivity() {
        finish()
    }
}
