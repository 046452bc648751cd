package com.altenex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * detectedAt defaults to when this object is built, not when the row is inserted. remindAt uses
 * the same epoch-millis scale and may be null.
 */
@Entity(tableName = "data_gaps")
data class DataGapEntity(
    @PrimaryKey
    val id: String,
    val docType: String,       // Document type
    val docName: String,       // Document name/serial
    val fieldName: String,     // Field label or code
    val description: String,   // Human-readable description
    val severity: String,
    val status: String,
    val dismissedReason: String?, // Why user dismissed
    val remindAt: Long?,       // Epoch millis for reminder
    val detectedAt: Long = System.currentTimeMillis()
)
