package com.lanmenia.app.database.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** An alert kept on the device. The stored tables are cleared at logout. */
open class AlertEntity : RealmObject() {
    @PrimaryKey
    var id: String = ""
}
