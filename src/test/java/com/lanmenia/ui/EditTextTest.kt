/*
 * Robolectric tests of the app's own EditText as inflated in activity_main under AppTheme. field()
 * inflates a fresh form, picks one EditText and records each validity flag its ChangeListener
 * reports. Each test types a sequence of texts, then compares the last flags reported and the
 * input type set on the inner etValue.
 */
package com.lanmenia.ui

import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.test.core.app.ApplicationProvider
import draugiemgroup.mapon.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditTextTest {

    private val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme)

    private val emailValidity = mutableListOf<Boolean>()
    private val passwordValidity = mutableListOf<Boolean>()

    private fun field(id: Int): EditText {
        val form = LayoutInflater.from(context).inflate(R.layout.activity_main, null)
        return form.findViewById<EditText>(id).apply {
            setOnChangeListener(object : EditText.ChangeListener {
                override fun onEmailChanged(validity: Boolean) { emailValidity += validity }
                override fun onPasswordChanged(validity: Boolean) { passwordValidity += validity }
            })
        }
    }

    @Test
    fun emailMustBeAnAddress() {
        val email = field(R.id.etEmail)
        // Only the full address counts as valid: an empty text, a bare name and a name ending in
        // "@" are each reported false.
        listOf("", "anna", "anna@", "anna@example.com").forEach { email.setText(it) }

        assertEquals(listOf(false, false, false, true), emailValidity.takeLast(4))
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.binding.etValue.inputType)
    }

    @Test
    fun passwordMustNotBeEmpty() {
        val password = field(R.id.etPassword)
        listOf("", "x").forEach { password.setText(it) }

        // Any non-empty text, even one character, is expected to make the password valid.
        assertEquals(listOf(false, true), passwordValidity.takeLast(2))
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.binding.etValue.inputType)
    }
}
