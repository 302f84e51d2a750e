/*
 * A response holding a list of drivers, each an id and name.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.map.model

class DriversResponse(val drivers: List<Driver>)

class Driver(val id: String, val name: String)
