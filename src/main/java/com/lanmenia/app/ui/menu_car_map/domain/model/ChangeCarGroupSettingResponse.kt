package com.lanmenia.app.ui.menu_car_map.domain.model

/** The group's setting as the server now keeps it. */
class ChangeCarGroupSettingResponse(val id: String, val active: Boolean, val enabled: Boolean)
