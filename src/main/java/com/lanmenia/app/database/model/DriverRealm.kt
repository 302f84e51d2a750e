package com.lanmenia.app.database.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A driver of the company, as the last drivers list from the server gave it. */
open class DriverRealm(@PrimaryKey var id: String = "", var name: String = "") : RealmObject()
