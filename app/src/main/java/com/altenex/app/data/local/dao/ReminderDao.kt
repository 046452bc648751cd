package com.altenex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.altenex.app.data.local.entity.ReminderEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ReminderDao {
    /**
     * is_done = 0 means not yet acknowledged. acknowledge sets it to 1, and deleteDone later
     * removes those rows.
     */
    @Query("SELECT * FROM reminders WHERE is_done = 0 ORDER BY created_at DESC")
    fun observePending(): Flow<List<ReminderEntity>>

    @Query("SELECT * FROM reminders WHERE is_done = 0")
    suspend fun getPending(): List<ReminderEntity>

    @Query("SELECT * FROM reminders WHERE is_done = 0 AND trigger_type = 'time'")
    suspend fun getPendingTimeReminders(): List<ReminderEntity>

    /**
     * Only reminders whose trigger_event exactly equals the event are returned.
     */
    @Query("SELECT * FROM reminders WHERE is_done = 0 AND trigger_type = 'event' AND trigger_event = :event")
    suspend fun getPendingForEvent(event: String): List<ReminderEntity>

    /**
     * Returns null when no reminder has this id. Done reminders are returned too.
     */
    @Query("SELECT * FROM reminders WHERE id = :id")
    suspend fun getById(id: String): ReminderEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(reminder: ReminderEntity)

    @Query("UPDATE reminders SET is_done = 1 WHERE id = :id")
    suspend fun acknowledge(id: String)

    @Query("DELETE FROM reminders WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM reminders WHERE is_done = 1")
    suspend fun deleteDone()
}
