package com.lanmenia.app.ui.maintenance.fragments.fleet.domain.model

/** The user's vehicles, as the maintenance fleet list shows them. */
class FleetResponse {
    val data: List<FleetCar> = emptyList()
}
