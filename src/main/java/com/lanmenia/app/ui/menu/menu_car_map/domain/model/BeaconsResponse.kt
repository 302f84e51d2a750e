/*
 * The server's reply body listing beacons with their areas.
 */
package com.lanmenia.app.ui.menu.menu_car_map.domain.model

class BeaconsResponse(val beacons: List<BeaconDetails>)
