package com.lanmenia.app.ui.settings_live_map.model

/** A map setting (see MapSetting) as the server now keeps it. */
class MapSettingResponse(val setting: String, val value: String)
