/*
 * Caches audit results grouped by tier. It offers full and per-tier reads, a stream of issues
 * only, and clearing by tier or of the whole table.
 */
package com.altenex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.altenex.app.data.local.entity.ConfigAuditResultEntity
import kotlinx.coroutines.flow.Flow

/** DAO for cached config audit results. */
@Dao
interface ConfigAuditResultDao {
    /**
     * Stored rows with other ids remain after this insert; clearTier or clearAll is what removes a
     * tier's old results.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(results: List<ConfigAuditResultEntity>)

    /**
     * severity is sorted as text, so within a tier 'WARNING' rows come before 'BLOCKER' rows.
     */
    @Query("SELECT * FROM config_audit_results ORDER BY auditTier, severity DESC")
    fun observeAll(): Flow<List<ConfigAuditResultEntity>>

    @Query("SELECT * FROM config_audit_results WHERE auditTier = :tier ORDER BY severity DESC")
    suspend fun getByTier(tier: String): List<ConfigAuditResultEntity>

    /**
     * Matches only the exact strings 'BLOCKER' and 'WARNING'; any other severity value is left out
     * of the stream.
     */
    @Query("SELECT * FROM config_audit_results WHERE severity IN ('BLOCKER', 'WARNING') ORDER BY auditTier, severity DESC")
    fun observeIssues(): Flow<List<ConfigAuditResultEntity>>

    @Query("DELETE FROM config_audit_results WHERE auditTier = :tier")
    suspend fun clearTier(tier: String)

    @Query("DELETE FROM config_audit_results")
    suspend fun clearAll()
}
