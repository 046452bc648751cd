/*
 * Room row for one chat message, tied to its session through a foreign key on sessionId, so
 * deleting the parent ChatSessionEntity row also deletes its messages; the sessionId index speeds
 * per-session lookups.
 */
package com.altenex.app.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 對話記錄 Entity
 *
 * 每則訊息的角色、內容（含脫敏版本）、工具呼叫資訊。
 */
@Entity(
    tableName = "chat_messages",
    foreignKeys = [
        ForeignKey(
            entity = ChatSessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("sessionId")]
)
/**
 * timestamp defaults to the wall-clock millis when this object is constructed, not when the row is
 * inserted.
 */
data class ChatMessageEntity(
    @PrimaryKey
    val id: String,
    val role: String,
    val content: String,
    val sanitizedContent: String?,
    val toolCallId: String?,
    val toolName: String?,
    val isConfirmedWrite: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: String,
    val imageUri: String? = null  // 附件圖片 URI
)
