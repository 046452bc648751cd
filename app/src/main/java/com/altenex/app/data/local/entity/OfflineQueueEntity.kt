/*
 * Room row for the offline_queue table holding a payload and idempotencyKey; new rows default to
 * status "pending", retryCount 0 of maxRetries 5, and nextRetryAt at construction time.
 */
package com.altenex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offline_queue")
data class OfflineQueueEntity(
    @PrimaryKey val id: String,
    val operationType: String,
    val docType: String,
    val docName: String?,
    val payload: String,
    val idempotencyKey: String,
    val retryCount: Int = 0,
    val maxRetries: Int = 5,
    val nextRetryAt: Long = System.currentTimeMillis(),
    val status: String = "pending",
    val errorMessage: String?,
    val createdAt: Long = System.currentTimeMillis()
)
