package com.lanmenia.app.database.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A vehicle kept on the device. The stored tables are cleared at logout. */
open class CarEntity : RealmObject() {
    @PrimaryKey
    var id: String = ""
}
