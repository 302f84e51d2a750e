package com.lanmenia.app.utils.map.beacons

import com.lanmenia.app.app.App
import com.lanmenia.app.ui.menu.menu_car_map.domain.model.BeaconDetails
import com.lanmenia.app.utils.map.FilteringManager

/** Shows the beacons while the map settings' beacons switch is on, and none while it is off. */
class BeaconFilteringManager : FilteringManager<BeaconDetails>() {

    override fun filter(items: List<BeaconDetails>) =
        if (App.getInstance().getPrefs().isBeaconsEnabled()) items else emptyList()
}
