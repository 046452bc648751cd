/*
 * Tracks reminders of two kinds, time and event, selected by triggerType, through an acknowledged
 * flag. Every read except getById returns only unacknowledged rows. acknowledge marks one reminder
 * done, and deleteDone clears all acknowledged rows.
 */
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
     * isAcknowledged = 0 means not yet acknowledged. acknowledge sets it to 1, and deleteDone later
     * removes those rows.
     */
    @Query("SELECT * FROM reminders WHERE isAcknowledged = 0 ORDER BY createdAt DESC")
    fun observePending(): Flow<List<ReminderEntity>>

    @Query("SELECT * FROM reminders WHERE isAcknowledged = 0")
    suspend fun getPending(): List<ReminderEntity>

    /**
     * triggerType must equal 'time' exactly; event reminders are read through getPendingForEvent
     * instead.
     */
    @Query("SELECT * FROM reminders WHERE isAcknowledged = 0 AND triggerType = 'time'")
    suspend fun getPendingTimeReminders(): List<ReminderEntity>

    /**
     * Only reminders whose erpEvent exactly equals the event are returned.
     */
    @Query("SELECT * FROM reminders WHERE isAcknowledged = 0 AND triggerType = 'event' AND erpEvent = :event")
    suspend fun getPendingForEvent(event: String): List<ReminderEntity>

    /**
     * Returns the row whatever its isAcknowledged value, or null when no reminder has this id.
     */
    @Query("SELECT * FROM reminders WHERE id = :id")
    suspend fun getById(id: String): ReminderEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(reminder: ReminderEntity)

    @Query("UPDATE reminders SET isAcknowledged = 1 WHERE id = :id")
    suspend fun acknowledge(id: String)

    @Query("DELETE FROM reminders WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Removes every acknowledged reminder at once and leaves unacknowledged ones untouched.
     */
    @Query("DELETE FROM reminders WHERE isAcknowledged = 1")
    suspend fun deleteDone()
}
