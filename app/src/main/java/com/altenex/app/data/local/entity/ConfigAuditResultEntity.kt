package com.altenex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 配置稽核結果資料表
 */
@Entity(tableName = "config_audit_results")
data class ConfigAuditResultEntity(
    @PrimaryKey
    val id: String,
    val auditTier: String,
    val checkName: String,     // 完整配置說明文字
    val status: String,
    val description: String,   // 問題描述
    val remediation: String?,  // 修復建議
    val severity: String,
    val auditedAt: Long = System.currentTimeMillis()
)
