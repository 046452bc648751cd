/*
 * Keeps notification rules and reads only the active ones. A rule can be deactivated while staying
 * stored, or deleted outright.
 */
package com.altenex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.altenex.app.data.local.entity.NotificationRuleEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationRuleDao {
    /**
     * Deactivated rules (isActive = 0) stay stored but are left out here and in getForEvent.
     */
    @Query("SELECT * FROM notification_rules WHERE isActive = 1")
    fun observeActive(): Flow<List<NotificationRuleEntity>>

    /**
     * Both docType and event must match exactly, case included; for example, 'Invoice' does not
     * match 'invoice'.
     */
    @Query("SELECT * FROM notification_rules WHERE isActive = 1 AND docType = :docType AND event = :event")
    suspend fun getForEvent(docType: String, event: String): List<NotificationRuleEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rule: NotificationRuleEntity)

    /**
     * Keeps the row, whereas deleteById removes it; an id that matches no row changes nothing.
     */
    @Query("UPDATE notification_rules SET isActive = 0 WHERE id = :id")
    suspend fun deactivate(id: String)

    @Query("DELETE FROM notification_rules WHERE id = :id")
    suspend fun deleteById(id: String)
}
