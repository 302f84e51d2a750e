/*
 * Robolectric tests of the password reset screen, run against the TestServer rule. Each test goes
 * through requestReset, then waits on a view condition before asserting, since the reply only
 * comes after the click: a known address swaps the form for the success layout, and an unknown one
 * keeps the form and marks the email field.
 */
package com.lanmenia.app.ui.reset_password

import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.View
import com.lanmenia.app.TestServer
import com.lanmenia.app.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResetPasswordActivityTest {

    @get:Rule
    val testServer = TestServer()

    /**
     * setup() creates, starts and resumes the activity before the email is typed and reset is
     * pressed; the activity comes back straight after the click, before any reply is checked.
     */
    private fun requestReset(email: String): ResetPasswordActivity {
        val activity = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        activity.findViewById<TextInputEditText>(ViewIds.emailInput).setText(email)
        activity.findViewById<View>(ViewIds.bReset).performClick()
        return activity
    }

    @Test
    fun knownEmailShowsSuccessAndContinueCloses() {
        val activity = requestReset("anna@example.com")

        TestServer.waitUntil { activity.findViewById<View>(ViewIds.successLayout).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.formLayout).visibility)
        activity.findViewById<View>(ViewIds.bContinue).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownEmailShowsInvalidEmailUnderField() {
        val activity = requestReset("nobody@example.com")
        val field = activity.findViewById<TextInputLayout>(ViewIds.emailInputLayout)

        // Waiting for a non-null error first means the comparison below fails only on wrong text,
        // not on a reply that has not come yet.
        TestServer.waitUntil { field.error != null }
        assertEquals("Invalid email", field.error.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.formLayout).visibility)
    }
}
