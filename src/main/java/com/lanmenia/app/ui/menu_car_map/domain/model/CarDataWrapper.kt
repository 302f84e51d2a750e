/*
 * Pairs a list of vehicle Details with a throwable that may be null.
 */
package com.lanmenia.app.ui.menu_car_map.domain.model

class CarDataWrapper(val dataList: List<Detail>, val throwable: Throwable?)
