package com.lanmenia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanmenia.ui.EditText
import draugiemgroup.mapon.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the app from its launcher activity against the stand-in server. It prints the texts
 * on screen and writes a PNG of each screen under target/: the login form, then the menu after
 * signing in as the stand-in's first user. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {

    @get:Rule
    val testServer = TestServer()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val login = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        show(login, "login")

        login.findViewById<EditText>(R.id.etEmail).setText("anna@example.com")
        login.findViewById<EditText>(R.id.etPassword).setText("demo123")
        login.findViewById<View>(R.id.clRoot).performClick()
        TestServer.waitUntil { login.isFinishing }

        val menu = launch(shadowOf(login).nextStartedActivity)
        Thread.sleep(1000) // the menu's badges arrive from the server
        shadowOf(Looper.getMainLooper()).idle()
        show(menu, "menu")
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}: ${texts(root).joinToString(" | ")}")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf((view.text.takeIf { it.isNotEmpty() } ?: view.hint ?: "").toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
