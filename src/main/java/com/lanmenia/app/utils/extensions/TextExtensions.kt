package com.lanmenia.app.utils.extensions

import android.text.Html

/** Server texts may hold HTML markup: this is the text as it should be shown. */
fun String.toDisplayText(): CharSequence = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
