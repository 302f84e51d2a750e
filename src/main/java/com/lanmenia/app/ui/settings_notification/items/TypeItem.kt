package com.lanmenia.app.ui.settings_notification.items

/** A sound or vibration row: its title and the current choice. */
class TypeItem(id: String, title: String, subtitle: String) : AlertsItem(id, title, subtitle)
