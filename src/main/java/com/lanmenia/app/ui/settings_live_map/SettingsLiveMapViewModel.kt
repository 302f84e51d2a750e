package com.lanmenia.app.ui.settings_live_map

import com.lanmenia.app.app.LoginManager

/** The live map settings as the device keeps them, and the user's access. */
class SettingsLiveMapViewModel(private val loginManager: LoginManager) {

    val access = loginManager.getAccessLiveData()

    var cluster: Boolean
        get() = loginManager.isGroupingEnabled()
        set(value) = loginManager.setGroupingEnabled(value)

    var territories: Boolean
        get() = loginManager.isTerritoriesEnabled()
        set(value) = loginManager.setTerritoriesEnabled(value)
}
