package com.altenex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 訊息反饋紀錄
 */
@Entity(tableName = "message_feedback")
data class FeedbackEntity(
    @PrimaryKey
    val messageId: String,       // 對應 ChatMessageEntity.id
    val feedback: String,
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: String        // 所屬 session
)
