package com.lanmenia.app.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates written with the user's patterns: dateTimeFormat is (date pattern, time pattern). */
object DateFormatter {

    fun formatDate(date: Date, dateTimeFormat: Pair<String, String>): String =
        SimpleDateFormat(dateTimeFormat.first, Locale.getDefault()).format(date)

    fun formatHour(date: Date, dateTimeFormat: Pair<String, String>): String =
        SimpleDateFormat(dateTimeFormat.second, Locale.getDefault()).format(date)
}
