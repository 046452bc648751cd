package com.altenex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.altenex.app.data.local.entity.OfflineQueueEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineQueueDao {
    /** Enqueue a new operation. Enforces idempotency_key uniqueness. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun enqueue(op: OfflineQueueEntity)

    /**
     * Returns PENDING and FAILED ops whose retry time has come, oldest first, at most 50 per call;
     * the rest wait for the next call. IN_FLIGHT and DONE rows are never returned.
     */
    @Query("""
        SELECT * FROM offline_queue
        WHERE status IN ('PENDING', 'FAILED')
          AND next_retry_at <= :nowMs
        ORDER BY created_at ASC
        LIMIT 50
    """)
    suspend fun getDue(nowMs: Long): List<OfflineQueueEntity>

    /**
     * Counts PENDING and IN_FLIGHT only. FAILED ops are not counted, although getDue still returns
     * them.
     */
    @Query("SELECT COUNT(*) FROM offline_queue WHERE status IN ('PENDING', 'IN_FLIGHT')")
    fun observePendingCount(): Flow<Int>

    @Query("UPDATE offline_queue SET status = 'IN_FLIGHT' WHERE id = :id")
    suspend fun markInFlight(id: String)

    @Query("UPDATE offline_queue SET status = 'DONE' WHERE id = :id")
    suspend fun markDone(id: String)

    @Query("""
        UPDATE offline_queue
        SET status = 'FAILED', attempts = attempts + 1, error = :error
        WHERE id = :id
    """)
    /**
     * next_retry_at is left unchanged, so a FAILED op is due again at once if that time has
     * already passed.
     */
    suspend fun markFailed(id: String, error: String)

    @Query("""
        UPDATE offline_queue
        SET status = 'PENDING', attempts = attempts + 1, next_retry_at = :nextRetryAt, error = :error
        WHERE id = :id
    """)
    /**
     * attempts rises on both markFailed and markRetry, so it counts every unsuccessful try.
     */
    suspend fun markRetry(id: String, nextRetryAt: Long, error: String?)

    @Query("DELETE FROM offline_queue WHERE status = 'DONE'")
    suspend fun pruneDone()

    @Query("SELECT * FROM offline_queue WHERE idempotency_key = :key")
    suspend fun findByIdempotencyKey(key: String): OfflineQueueEntity?

    /**
     * Reset IN_FLIGHT ops created before the given time back to PENDING.
     */
    @Query("UPDATE offline_queue SET status = 'PENDING' WHERE status = 'IN_FLIGHT' AND created_at < :staleBeforeMs")
    suspend fun resetStaleInFlight(staleBeforeMs: Long)
}
