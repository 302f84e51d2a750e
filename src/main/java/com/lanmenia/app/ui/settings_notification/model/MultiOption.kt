package com.lanmenia.app.ui.settings_notification.model

/** One choice of a MultiOptionDialog. */
class MultiOption(val title: String, val id: String, val checked: Boolean)
