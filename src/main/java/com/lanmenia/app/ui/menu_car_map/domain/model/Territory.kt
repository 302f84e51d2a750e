package com.lanmenia.app.ui.menu_car_map.domain.model

import java.io.Serializable

/** A territory of the user: a named circle on the map, its radius in metres. */
class Territory(val id: String, val name: String, val lat: Double, val lng: Double, val radius: Int) : Serializable
