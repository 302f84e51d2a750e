/*
 * A Room database that holds the Message table at schema version 1 without exporting its schema;
 * messageDao gives the queries over it.
 */
package com.lanmenia.app.database.messaging

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import com.lanmenia.app.database.messaging.dao.MessageDao
import com.lanmenia.app.database.messaging.entity.Message

/** The messages kept on the device. */
@Database(entities = [Message::class], version = 1, exportSchema = false)
abstract class MessagingDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
}
