/*
 * A response whose units field lists vehicles as Detail objects.
 */
package com.lanmenia.app.ui.menu_car_map.domain.model

class CarListResponse(val units: List<Detail>)
