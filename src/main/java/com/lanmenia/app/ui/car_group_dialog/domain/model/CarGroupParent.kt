package com.lanmenia.app.ui.car_group_dialog.domain.model

import com.lanmenia.app.ui.menu_car_map.domain.model.Detail

/** A vehicle group of the car group dialog, with the vehicles in it. */
class CarGroupParent(val id: String, val name: String, val cars: List<Detail>)
