package com.lanmenia.app.utils

import draugiemgroup.mapon.R

/**
 * The vehicle icon names that the server gives a car ("car", "truck", "bus", "van"); any other
 * name, or none, shows the car.
 */
object CarIconMapper {

    fun getIconResource(icon: String?): Int = when (icon) {
        "truck" -> R.drawable.ic_vehicle_truck
        "bus" -> R.drawable.ic_vehicle_bus
        "van" -> R.drawable.ic_vehicle_van
        else -> R.drawable.ic_vehicle_car
    }
}
