/*
 * Holds the serializable settings for filtering fuel changes (a time range, a fueling-type code
 * and a per-car selection map) and checks a FuelChange against the fueling type and the car
 * selection in isValid. Equality and hashing both come from one string built from every field.
 */
package com.lanmenia.app.ui.menu_fuel.filter.model

import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelChange
import java.io.Serializable

class FuelFilterCriteria(
        var startMillis: Long,
        var endMillis: Long,
        var fuelingType: Int,
        var cars: HashMap<String, Boolean>
): Serializable {

    // Two criteria are equal when their textual hash matches
    override fun equals(other: Any?): Boolean {
        if (other !is FuelFilterCriteria) return false

        return this.hashCode() == other.hashCode()
    }

    override fun hashCode(): Int {
        val builder = StringBuilder()

        builder.append(startMillis)
        builder.append(endMillis)
        builder.append(fuelingType)

        for (car in cars) {
            // Each entry adds its key and Boolean text, so car "5" selected adds "5true".
            builder.append(car.key + car.value)
        }

        return builder.toString().hashCode()
    }

    fun isValid(change: FuelChange): Boolean {
        val inDate = true
        var inCar = true
        var fuelingTypeMatches = true

        // Cars missing from the map are treated as selected
        inCar = cars[change.carId.toString()] ?: true

        // Any fuelingType other than 0, 1 or 2 rejects every change.
        fuelingTypeMatches = when (fuelingType) {
            TYPE_ALL -> true
            TYPE_REFILL -> change.isRefill
            TYPE_NO_REFILL -> !change.isRefill
            else -> false
        }

        return inDate && inCar && fuelingTypeMatches
    }

    companion object {
        private val TYPE_ALL = 0
        private val TYPE_REFILL = 1
        private val TYPE_NO_REFILL = 2

        /**
         * Callers use these getters to get the codes that fuelingType is compared against.
         */
        fun getTypeAll() = TYPE_ALL
        fun getTypeRefill() = TYPE_REFILL
        fun getTypeNoRefill() = TYPE_NO_REFILL
    }
}
