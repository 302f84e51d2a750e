package com.lanmenia.app.utils

import android.content.Context
import java.text.DecimalFormat

object FuelUtils {

    /**
     * An average consumption given in l/100 km, in the user's units: the value ("-" when there is
     * none) and its unit, e.g. 8.5 in "mi" and "gal" gives ("3.6", "gal/100mi").
     */
    fun formatAvgFuel(avg: Double, distanceMetric: String, volumeMetric: String, context: Context): Pair<String, String> {
        val unit = "$volumeMetric/100$distanceMetric"
        if (avg <= 0) return Pair("-", unit)
        val perDistance = if (distanceMetric == "mi") avg * KM_IN_MILE else avg
        val value = if (volumeMetric == "gal") perDistance / LITRES_IN_GALLON else perDistance
        return Pair(DecimalFormat("#.#").format(value), unit)
    }

    const val KM_IN_MILE = 1.60934
    const val LITRES_IN_GALLON = 3.78541
}
