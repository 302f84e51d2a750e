package com.lanmenia.app.language

import android.content.Context
import android.content.res.Configuration
import draugiemgroup.mapon.R
import java.util.Locale

/** The languages the app's texts come in, by code. */
object LanguageHelper {

    private val titles = linkedMapOf("en" to R.string.language_en, "lv" to R.string.language_lv)

    val languages: List<String> get() = titles.keys.toList()

    /** The language's own name, or R.string.dots for a language the app does not know. */
    fun getTitleRes(language: String): Int = titles[language] ?: R.string.dots

    /** A context whose texts are in the language. */
    fun wrap(context: Context, language: String): Context =
        context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(Locale(language)) })

    /** Makes the application's texts follow the language. */
    @Suppress("DEPRECATION")
    fun apply(context: Context, language: String) {
        Locale.setDefault(Locale(language))
        val resources = context.applicationContext.resources
        val configuration = Configuration(resources.configuration).apply { setLocale(Locale(language)) }
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
