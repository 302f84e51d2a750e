/*
 * Turns a Throwable from an API call into feedback for the user. It logs and reports the error,
 * then picks a toast, a message on the view, a logout, or closing the screen. An observer on the
 * given lifecycle keeps isResumed current, and every toast is skipped while the owner is paused.
 * Other errors are routed by comparing their message with the Error constants, and the int
 * argument picks variants of the auth and invalid-data handling.
 */
package com.lanmenia.app.network.api

import android.content.Context
import android.widget.Toast
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.support.annotation.StringRes
import com.lanmenia.app.app.App
import com.lanmenia.app.interfaces.BaseApiViewInterface
import com.lanmenia.app.localisation.getLocalizedString
import com.lanmenia.app.network.api.model.Error
import com.lanmenia.app.utils.extensions.toDisplayText
import draugiemgroup.mapon.R
import logging.log.Logger
import views.ApiErrorMessageView
import views.ApiErrorView
import retrofit2.HttpException
import java.io.IOException

/**
 * The context may be null and is handed straight to Toast.makeText.
 */
class ApiErrorHandler(private val context: Context?, lifecycleOwner: LifecycleOwner, private val viewInterface : ApiErrorView) {
    /** An auth error calls the screen's doLogout; no API access closes it. */
    constructor(context: Context?, lifecycleOwner: LifecycleOwner, view: BaseApiViewInterface) :
        this(context, lifecycleOwner, object : ApiErrorView {
            override fun logout() = view.doLogout()
            override fun displayUnathorized() = view.closeActivity()
        })

    init {
        // Pause and resume events flip isResumed, which gates the toasts and most view callbacks
        // below.
        lifecycleOwner.lifecycle.addObserver(object : LifecycleObserver{
            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPaused(){
                Logger.debug("onPaused")
                isResumed = false
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResumed(){
                Logger.debug("onResumed")
                isResumed = true
            }
        })

    }

    /**
     * This initializer runs after the init block and starts the flag as true, so errors raised
     * before the first resume event are still shown.
     */
    private var isResumed = true

    /**
     * A non-null throwable is logged and sent to the error reporter; a null one still goes on to
     * handling and ends in the unknown-error toast.
     */
    fun reportError(t : Throwable?, argument : Int){
        t?.let {
            Logger.error(t)
            App.appManager().errorReporter().report(t)
        }

        handleError(t, argument)
    }

    fun handleException(t: Throwable?)
    {
        // Argument 0 means an auth error logs the user out and an invalid-data error shows
        // nothing.
        reportError(t, 0)
    }

    private fun handleError(t : Throwable?, argument: Int)
    {
        t?.let {
            when (t) {
                is IOException -> return // ignore
                is HttpException -> {
                    showErrorResource(R.string.error_http)
                    return
                }
                else -> {
                    // Every other throwable is classified only by its message text.
                    val message = t.message
                    if (message != null) {
                        when (message) {
                            Error.AUTH
                                -> showAuthError(argument)
                            Error.AUTH_EMAIL
                                -> showErrorMessage(message)
                            Error.AUTH_PASSWORD
                                -> showErrorMessage(message)
                            Error.INVALID_DATA
                                -> handleInvalidData(argument)
                            Error.ACCESS_ERROR
                                -> handleNoApiAccess()
                            Error.UNKNOWN
                                -> showErrorResource(R.string.error_unknown)
                            Error.ENTER_PASSWORD
                                -> showErrorResource(R.string.error_relay_enter_password)
                            Error.IMAGE_RESOLUTION
                                -> showErrorResource(R.string.error_image_resolution)
                            else
                            -> {
                                // A message that matches no constant goes to the view when it can
                                // take messages; otherwise it is shown as a toast.
                                when (viewInterface) {
                                    is ApiErrorMessageView -> {
                                        viewInterface.displayMessage(message)
                                    }
                                    else -> {
                                        showErrorText(message)
                                    }
                                }
                            }
                        }
                        return
                    }
                }
            }
        }

        // Reached when the throwable is null, or when a non-HTTP, non-I/O throwable has a null
        // message.
        showErrorResource(R.string.error_unknown)
    }

    private fun showInvalidDataError(argument: Int){
        // Only argument 1 shows anything, and only on a view that takes messages.
        when(argument){
            1 -> {
                if(viewInterface is ApiErrorMessageView) {
                    viewInterface.displayMessage(Error.INVALID_DATA)
                }
            }
        }
    }

    private fun showLoginError(argument: Int){
        // Argument 2 gives the login error toast, 3 the wrong-password toast, and any other value
        // calls logout.
        if(argument == 2){
            Toast.makeText(context, getLocalizedString(R.string.error_login), Toast.LENGTH_LONG).show()
        } else if(argument == 3){
            Toast.makeText(context, getLocalizedString(R.string.error_relay_wrong_password), Toast.LENGTH_LONG).show()
        } else {
            viewInterface.logout()
        }
    }

    private fun handleNoApiAccess(){
        val appManager = App.appManager()
        // User data is cleared even while paused; only the toast and displayUnathorized wait for
        // isResumed.
        appManager.session().clearUserData()

        if (isResumed) {
            Toast.makeText(context, getLocalizedString(R.string.error_no_api_access), Toast.LENGTH_LONG).show()
            viewInterface.displayUnathorized()
        }
    }

    fun showAuthError(argument: Int) {
        if (isResumed) {
            showLoginError(argument)
        }
    }

    fun showErrorMessage(text : String) {
        // Not gated by isResumed, and it does nothing when the view cannot take messages.
        when (viewInterface) {
            is ApiErrorMessageView -> viewInterface.displayMessage(text)
        }
    }

    fun handleInvalidData(argument: Int) {
        if (isResumed) showInvalidDataError(argument)
    }

    fun showErrorText(text : String) {
        if (isResumed) {
            Toast.makeText(context, text.toDisplayText(), Toast.LENGTH_LONG).show()
        }
    }

    fun showErrorResource(@StringRes resourceId : Int) {
        if (isResumed) {
            Toast.makeText(context, getLocalizedString(resourceId), Toast.LENGTH_LONG).show()
        }
    }

    companion object
}
