package com.lanmenia.app.ui.menu_car_map.domain.model

/** A driver to choose: the user's id and full name. */
class DriverData {
    var uid: String = ""
    var name: String = ""
}
