/*
 * Room row for the reminders table, keyed by a caller-supplied string id; isAcknowledged defaults
 * to false and createdAt to the construction time in epoch milliseconds.
 */
package com.altenex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "reminders")
data class ReminderEntity(
    @PrimaryKey
    val id: String,
    val message: String,
    val triggerType: String,
    val triggerAtMs: Long?,
    val erpEvent: String?,
    val erpDocName: String?,
    val isAcknowledged: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
