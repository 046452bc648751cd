/*
 * Stores per-message feedback, one row per primary key, and reads the value back by message id.
 */
package com.altenex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.altenex.app.data.local.entity.FeedbackEntity

/** DAO for per-message feedback. */
@Dao
interface FeedbackDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(feedback: FeedbackEntity)

    /**
     * Returns null when no feedback row exists for the message.
     */
    @Query("SELECT feedback FROM message_feedback WHERE messageId = :messageId")
    suspend fun getFeedback(messageId: String): String?

    @Query("SELECT COUNT(*) FROM message_feedback WHERE sessionId = :sessionId AND feedback = 'down'")
    suspend fun countNegativeBySession(sessionId: String): Int
}
