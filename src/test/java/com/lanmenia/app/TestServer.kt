package com.lanmenia.app

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.app.app.App
import com.lanmenia.app.base.usecase.UseCase
import com.lanmenia.app.database.model.AlertGroup
import com.lanmenia.app.database.model.CarGroup
import com.lanmenia.app.network.api.UserService
import io.realm.Realm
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

        /**
         * Starts the app's updaters as the main screen does (vehicles, access, stored groups) and
         * waits for the vehicles and the user's groups.
         */
        fun startUpdaters() {
            val app = ApplicationProvider.getApplicationContext<App>()
            Realm.getDefaultInstance().apply {
                beginTransaction()
                delete(CarGroup::class.java)
                delete(AlertGroup::class.java)
                commitTransaction()
            }
            app.initUpdaters()
            waitUntil {
                app.getAppComponent().getCarDataUpdater().value != null &&
                    Realm.getDefaultInstance().where(CarGroup::class.java).findAll().isNotEmpty()
            }
        }

        /** The rows a list shows, laid out on a tall screen. */
        fun rows(recycler: RecyclerView): List<View> {
            recycler.measure(0, 0)
            recycler.layout(0, 0, 1000, 5000)
            return (0 until recycler.childCount).map { recycler.getChildAt(it) }
        }

        /** The titles of the rows (R.id.tvTitle) a list shows. */
        fun titles(recycler: RecyclerView): List<String> =
            rows(recycler).map { it.findViewById<TextView>(draugiemgroup.mapon.R.id.tvTitle).text.toString() }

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
