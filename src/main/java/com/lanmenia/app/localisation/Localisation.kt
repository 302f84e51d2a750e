package com.lanmenia.app.localisation

import android.support.annotation.StringRes
import android.widget.TextView
import com.lanmenia.app.app.App

/** The string in the user's language. */
fun getLocalizedString(@StringRes id: Int): String = App.getInstance().getString(id)

/**
 * Texts set in layouts come from the string resources, which already hold the user's language,
 * so there is nothing to translate again.
 */
fun TextView.localize() = Unit
