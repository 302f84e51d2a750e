package com.lanmenia.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.network.api.UserService
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/**
 * Starts the stand-in server on a free port for one test and points the app at it.
 */
class TestServer : ExternalResource() {

    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start(0)
        System.setProperty("api.base.url", server.baseUrl())
        System.setProperty("places.base.url", server.baseUrl())
    }

    override fun after() {
        server.shutdown()
        System.clearProperty("api.base.url")
        System.clearProperty("places.base.url")
    }

    companion object {
        /** The app's UserService, as the running app reaches the server. */
        fun userService(): UserService =
            ApplicationProvider.getApplicationContext<App>().getAppComponent().getRetrofit().create(UserService::class.java)

        /** Signs in on the server and stores the session, as the login screen does. */
        fun signIn(email: String, password: String) =
            ApplicationProvider.getApplicationContext<App>().getPrefs().storeSession(UseCase.execute(userService().login(email, password)).data)

        /** Runs the main looper until the condition holds; fails after five seconds. */
        fun waitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}
