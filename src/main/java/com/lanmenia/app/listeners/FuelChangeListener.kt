package com.lanmenia.app.listeners

import android.widget.RelativeLayout
import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelChange
import com.lanmenia.app.ui.fuel.fragments.stops.domain.models.FuelStopData

/** Taps on fuel rows; layout is the row that was tapped. */
interface FuelChangeListener {

    fun onFuelStopClick(fuel: FuelStopData, layout: RelativeLayout)

    fun onFuelChangeClick(fuel: FuelChange, layout: RelativeLayout)
}
