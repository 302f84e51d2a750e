package com.lanmenia.app.ui.maintenance.fragments.repairs.domain.model

/** A repair and what it cost; dateRepair is "yyyy-MM-dd", so it sorts as text. */
class RepairCost(val id: Int?, val carNumber: String?, val title: String?, val dateRepair: String?, val cost: Double?) {

    /** What a search phrase is looked for in: the title and the car's number. */
    val searchString: String get() = listOfNotNull(title, carNumber).joinToString(" ")
}
