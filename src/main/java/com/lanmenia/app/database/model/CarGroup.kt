package com.lanmenia.app.database.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * One of the user's vehicle groups: active groups are used in the app (vehicle group settings),
 * enabled ones are shown on the live map (its group filter).
 */
open class CarGroup : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var name: String = ""
    var active: Boolean = true
    var enabled: Boolean = true

    companion object {
        /** The group of the vehicles that are in no group. */
        const val UNGROUPED_ID = "0"
        /** The group of the user's favourite vehicles. */
        const val FAVS_ID = "-1"
    }
}
