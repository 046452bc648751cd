package com.altenex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.altenex.app.data.local.entity.DataGapEntity
import kotlinx.coroutines.flow.Flow

/**
 * DAO for data_gaps table.
 * Data gaps are deduplicated by docType + docName + fieldName.
 * Re-probes reactivate probe_later gaps once they are due.
 */
@Dao
interface DataGapDao {

    @Query("SELECT * FROM data_gaps WHERE status = 'pending' ORDER BY detectedAt DESC")
    fun observePending(): Flow<List<DataGapEntity>>

    @Query("SELECT COUNT(*) FROM data_gaps WHERE status = 'pending'")
    fun observePendingCount(): Flow<Int>

    @Query("""
        SELECT * FROM data_gaps
        WHERE docType = :docType AND docName = :docName AND fieldName = :fieldName
        LIMIT 1
    """)
    /**
     * Returns null when no gap has this docType, docName and fieldName. The table has no unique
     * index on these three columns, so this lookup is what prevents duplicates.
     */
    suspend fun findExisting(docType: String, docName: String, fieldName: String): DataGapEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertIfNew(gap: DataGapEntity)

    /** Reactivate probe_later gaps whose remindAt is older than the given time. */
    @Query("""
        UPDATE data_gaps SET status = 'pending', remindAt = NULL
        WHERE status = 'probe_later' AND remindAt IS NOT NULL AND remindAt < :nowMs
    """)
    /**
     * Only probe_later rows with remindAt set are touched; a null remindAt is never
     * reactivated. Example: remindAt 1000 with nowMs 1500 sets the row back to pending.
     */
    suspend fun reactivateDue(nowMs: Long)

    @Query("UPDATE data_gaps SET status = :status, dismissedReason = :reason WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, reason: String?)

    /**
     * Deletes by detectedAt whatever the status, including pending gaps.
     */
    @Query("DELETE FROM data_gaps WHERE detectedAt < :beforeMs")
    suspend fun pruneOld(beforeMs: Long)
}
