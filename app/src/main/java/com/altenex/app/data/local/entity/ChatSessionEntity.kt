package com.altenex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Parent named by ChatMessageEntity's foreign key. Not in AppDatabase's entities: no table is
 * created and the schema (database.AppDatabaseCallback) leaves the key out, since nothing inserts
 * sessions and every message would otherwise fail its insert.
 */
@Entity(tableName = "chat_sessions")
data class ChatSessionEntity(@PrimaryKey val id: String)
