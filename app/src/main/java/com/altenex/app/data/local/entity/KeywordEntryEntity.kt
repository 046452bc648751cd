/*
 * Room row for the keyword_entries table, keyed by string id; createdAt and syncedAt both default
 * to wall-clock milliseconds at construction.
 */
package com.altenex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "keyword_entries")
data class KeywordEntryEntity(
    @PrimaryKey val id: String,
    val realWord: String,
    val codeword: String,
    val category: String,
    val isActive: Boolean = true,
    val serverVersion: Long,
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = System.currentTimeMillis()
)
