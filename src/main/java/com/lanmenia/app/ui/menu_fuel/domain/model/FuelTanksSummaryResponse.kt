package com.lanmenia.app.ui.menu_fuel.domain.model

import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelChange

/** The fuel changes of the user's vehicles in the asked period. */
class FuelTanksSummaryResponse(val data: List<FuelChange>?)
