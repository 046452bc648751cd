/*
 * Room row for the notification_rules table keyed by string id; filter alone is nullable, and new
 * rules default to active, announced and not quiet-hours exempt.
 */
package com.altenex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notification_rules")
data class NotificationRuleEntity(
    @PrimaryKey val id: String,
    val docType: String,
    val event: String,
    val filter: String?,
    val announce: Boolean = true,
    val quietHoursExempt: Boolean = false,
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
