package com.lanmenia.app.ui.menu_settings.domain.model

/** One row of the settings: its id (one of the constants), title, subtitle and icon. */
class SettingsItem(val id: String, val title: String, val subtitle: String, val icon: Int) {
    companion object {
        const val MAP = "map"
        const val VEH_GROUPS = "veh_groups"
        const val TERRITORIES = "territories"
        const val NOTIFICATION_SETTINGS = "notification_settings"
        const val ALERTS = "alerts"
        const val LANGUAGE = "language"
        const val REPORT = "report"
        const val LOGOUT = "logout"
        const val ABOUT = "about"
    }
}
