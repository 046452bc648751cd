package com.altenex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.altenex.app.data.local.entity.DataGapEntity
import kotlinx.coroutines.flow.Flow

/**
 * DAO for data_gaps table.
 * Data gaps are deduplicated by doc_type + doc_name + field_name.
 * Re-probes reactivate PROBE_LATER gaps once they are due.
 */
@Dao
interface DataGapDao {

    @Query("SELECT * FROM data_gaps WHERE status = 'PENDING' ORDER BY created_at DESC")
    fun observePending(): Flow<List<DataGapEntity>>

    @Query("SELECT COUNT(*) FROM data_gaps WHERE status = 'PENDING'")
    fun observePendingCount(): Flow<Int>

    @Query("""
        SELECT * FROM data_gaps
        WHERE doc_type = :docType AND doc_name = :docName AND field_name = :fieldName
        LIMIT 1
    """)
    /**
     * Returns null when no gap has this doc_type, doc_name and field_name. The table has no unique
     * index on these three columns, so this lookup is what prevents duplicates.
     */
    suspend fun findExisting(docType: String, docName: String, fieldName: String): DataGapEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertIfNew(gap: DataGapEntity)

    /** Reactivate PROBE_LATER gaps whose resolved_at is older than the given time. */
    @Query("""
        UPDATE data_gaps SET status = 'PENDING', resolved_at = NULL
        WHERE status = 'PROBE_LATER' AND resolved_at IS NOT NULL AND resolved_at < :nowMs
    """)
    /**
     * Only PROBE_LATER rows with resolved_at set are touched; a null resolved_at is never
     * reactivated. Example: resolved_at 1000 with nowMs 1500 sets the row back to PENDING.
     */
    suspend fun reactivateDue(nowMs: Long)

    @Query("UPDATE data_gaps SET status = :status, resolved_at = :reason WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, reason: String?)

    /**
     * Deletes by created_at whatever the status, including PENDING gaps.
     */
    @Query("DELETE FROM data_gaps WHERE created_at < :beforeMs")
    suspend fun pruneOld(beforeMs: Long)
}
