package com.lanmenia.app.utils

import java.text.Normalizer

object SearchUtils {

    private val marks = "\\p{Mn}+".toRegex()

    /**
     * The text without its accents ("Rīga" gives "Riga"), case kept. A letter that carries marks
     * keeps its position, so matches found here can be highlighted in the original text.
     */
    fun normalize(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD).replace(marks, "")

    /** Whether the text holds the phrase, ignoring accents and case. A null text matches nothing. */
    fun matches(text: String?, phrase: String?): Boolean =
        text != null && normalize(text).contains(normalize(phrase ?: ""), ignoreCase = true)
}
