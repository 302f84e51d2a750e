/*
 * Holds the string keys and values for map settings; the live map screen sends only the
 * territories and cluster keys.
 */
package com.lanmenia.app.ui.settings_live_map.model

object MapSetting {

    const val SETTING_TERRITORIES = "territories"
    const val SETTING_TYPE = "type"
    const val SETTING_CLUSTER = "cluster"
    const val SETTING_TRAFFIC = "traffic"

    const val VALUE_TYPE_NORMAL = "normal"
    const val VALUE_TYPE_SATELLITE = "satellite"
    const val VALUE_TYPE_HYBRID = "hybrid"
    const val VALUE_TYPE_TERRAIN = "terrain"

}
