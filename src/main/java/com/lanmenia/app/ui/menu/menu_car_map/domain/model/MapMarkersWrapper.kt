package com.lanmenia.app.ui.menu.menu_car_map.domain.model

import com.lanmenia.app.ui.menu_car_map.domain.model.Detail

/** What the live map shows: the vehicles and the beacons, or the failure of fetching them. */
class MapMarkersWrapper(val vehicles: List<Detail>, val beacons: List<BeaconDetails>, val throwable: Throwable?)
