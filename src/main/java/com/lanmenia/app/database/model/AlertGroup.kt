package com.lanmenia.app.database.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A group of alerts whose notifications the user can turn off (muted). */
open class AlertGroup : RealmObject() {
    @PrimaryKey
    @SerializedName("group_id")
    var groupId: String = ""
    var name: String = ""
    @SerializedName("muted")
    var isMuted: Boolean = false
}
