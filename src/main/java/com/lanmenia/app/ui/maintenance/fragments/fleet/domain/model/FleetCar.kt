package com.lanmenia.app.ui.maintenance.fragments.fleet.domain.model

/** A vehicle of the maintenance fleet list. */
class FleetCar(val carId: String, val carNumber: String?, val carLabel: String?) {

    /** What a search phrase is looked for in: the number and the label. */
    val searchString: String get() = listOfNotNull(carNumber, carLabel).joinToString(" ")
}
