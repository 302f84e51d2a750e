/*
 * On each push token refresh, injects dependencies, reads the current instance token, and passes
 * it to loginManager.updatePushToken. A null token is ignored, so nothing is sent until a token
 * exists.
 */
package com.lanmenia.app.push

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.lanmenia.app.app.App
import com.lanmenia.app.app.LoginManager
import retrofit2.Retrofit
import timber.log.Timber
import javax.inject.Inject

class MyFirebaseInstanceIDService: FirebaseInstanceIdService() {

    @Inject lateinit var loginManager: LoginManager
    @Inject lateinit var api: Retrofit

    override fun onTokenRefresh() {
        Timber.d("onTokenRefresh")
        (this.applicationContext as App).appComponent.inject(this)

        val refreshedToken = FirebaseInstanceId.getInstance().token
        if (refreshedToken != null) {
            Timber.d("user push token received")
            loginManager.updatePushToken(refreshedToken)
        }
    }
}
