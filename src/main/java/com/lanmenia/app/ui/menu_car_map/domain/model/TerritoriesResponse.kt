/*
 * A response whose territories field lists the Territory objects.
 */
package com.lanmenia.app.ui.menu_car_map.domain.model

class TerritoriesResponse(val territories: List<Territory>)
