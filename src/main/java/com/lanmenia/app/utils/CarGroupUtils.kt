package com.lanmenia.app.utils

import com.lanmenia.app.ui.menu_car_map.domain.model.CarDataWrapper
import com.lanmenia.app.ui.menu_car_map.domain.model.Detail

/** Which of the user's vehicle groups the vehicles fill. A missing car data has no vehicles. */
object CarGroupUtils {

    fun hasGroups(cars: List<Detail>): Boolean = cars.any { it.groupIds.isNotEmpty() }

    fun hasUngroupedCars(carData: CarDataWrapper?): Boolean = carData?.dataList?.any { it.groupIds.isEmpty() } == true

    fun hasFavorites(carData: CarDataWrapper?): Boolean = carData?.dataList?.any { it.favorite } == true

    fun hasCarsInGroup(groupId: String, carData: CarDataWrapper?): Boolean =
        carData?.dataList?.any { it.groupIds.contains(groupId) } == true
}
