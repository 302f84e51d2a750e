/*
 * The car group dialog presenter's single entry point, taking updated car data or null.
 */
package com.lanmenia.app.ui.car_group_dialog

import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper

interface CarGroupDialogContractPresenter {
    fun onCarDataUpdated(data: CarDataWrapper?)
}
