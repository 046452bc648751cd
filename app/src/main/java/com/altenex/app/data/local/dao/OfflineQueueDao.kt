package com.altenex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.altenex.app.data.local.entity.OfflineQueueEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineQueueDao {
    /** Enqueue a new operation. IGNORE keeps the stored row when the id is taken. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun enqueue(op: OfflineQueueEntity)

    /**
     * Returns pending ops whose retry time has come, oldest first, at most 50 per call;
     * the rest wait for the next call. in_flight, done and failed rows are never returned.
     */
    @Query("""
        SELECT * FROM offline_queue
        WHERE status = 'pending'
          AND nextRetryAt <= :nowMs
        ORDER BY createdAt ASC
        LIMIT 50
    """)
    suspend fun getDue(nowMs: Long): List<OfflineQueueEntity>

    /**
     * Counts pending and in_flight only.
     */
    @Query("SELECT COUNT(*) FROM offline_queue WHERE status IN ('pending', 'in_flight')")
    fun observePendingCount(): Flow<Int>

    @Query("UPDATE offline_queue SET status = 'in_flight' WHERE id = :id")
    suspend fun markInFlight(id: String)

    @Query("UPDATE offline_queue SET status = 'done' WHERE id = :id")
    suspend fun markDone(id: String)

    @Query("""
        UPDATE offline_queue
        SET status = 'failed', errorMessage = :error
        WHERE id = :id
    """)
    /**
     * A failed op is final: getDue never returns it again.
     */
    suspend fun markFailed(id: String, error: String?)

    @Query("""
        UPDATE offline_queue
        SET status = 'pending', retryCount = retryCount + 1, nextRetryAt = :nextRetryAt, errorMessage = :error
        WHERE id = :id
    """)
    /**
     * retryCount rises on markRetry only; markFailed leaves it as it is.
     */
    suspend fun markRetry(id: String, nextRetryAt: Long, error: String?)

    @Query("DELETE FROM offline_queue WHERE status = 'done'")
    suspend fun pruneDone()

    @Query("SELECT * FROM offline_queue WHERE idempotencyKey = :key")
    suspend fun findByIdempotencyKey(key: String): OfflineQueueEntity?

    /**
     * Reset in_flight ops whose nextRetryAt is before the given time back to pending.
     */
    @Query("UPDATE offline_queue SET status = 'pending' WHERE status = 'in_flight' AND nextRetryAt < :staleBeforeMs")
    suspend fun resetStaleInFlight(staleBeforeMs: Long)
}
