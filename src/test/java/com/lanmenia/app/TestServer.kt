package com.lanmenia.app

import android.os.Looper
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
    }

    override fun after() {
        server.shutdown()
        System.clearProperty("api.base.url")
    }

    companion object {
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
