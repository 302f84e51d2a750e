package com.lanmenia.app.database.messaging.dao

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import com.lanmenia.app.database.messaging.entity.Message

@Dao
interface MessageDao {

    @Query("DELETE FROM Message WHERE conversationId = :conversationId")
    fun deleteMessages(conversationId: Int)

    /** The conversation's newest messages, newest first, at most limit of them. */
    @Query("SELECT * FROM Message WHERE conversationId = :conversationId ORDER BY timestamp DESC, id DESC LIMIT :limit")
    fun getMessages(conversationId: Int, limit: Int): LiveData<List<Message>>

    @Query("SELECT COUNT(*) FROM Message WHERE conversationId = :conversationId")
    fun getCount(conversationId: Int): Int

    /** A message that is already stored under its id is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg messages: Message)
}
