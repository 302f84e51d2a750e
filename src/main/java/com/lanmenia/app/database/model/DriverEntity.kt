package com.lanmenia.app.database.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A driver kept on the device. The stored tables are cleared at logout. */
open class DriverEntity : RealmObject() {
    @PrimaryKey
    var id: String = ""
}
