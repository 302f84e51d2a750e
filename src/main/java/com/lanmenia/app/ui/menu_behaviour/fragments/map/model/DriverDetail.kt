/*
 * Holds a driver's uid and name, both non-null strings.
 */
package com.lanmenia.app.ui.menu_behaviour.fragments.map.model

class DriverDetail(val uid: String, val name: String)
