package com.lanmenia.app.utils

object NumberUtils {

    /** 0 for a null or unparseable text. */
    fun toInt(text: String?): Int = text?.trim()?.toIntOrNull() ?: 0

    /** 0.0 for a null or unparseable text. */
    fun toDouble(text: String?): Double = text?.trim()?.toDoubleOrNull() ?: 0.0

    /** Throws NumberFormatException for an unparseable text. */
    fun parseDouble(text: String): Double = text.trim().toDouble()
}
