package com.lanmenia.app.database.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** An address picked in the destination search, kept as the search's history; added is when (ms). */
open class StoredAddress : RealmObject() {
    @PrimaryKey
    var placeId: String = ""
    var address: String = ""
    var added: Long = 0
}
