package com.altenex.app.worker

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.altenex.app.data.local.dao.OfflineQueueDao
import com.altenex.app.data.local.entity.OfflineQueueEntity
import app.remote.erp.FrappeApi
import app.background.OfflineQueueDrainPass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import timber.log.Timber

/**
 * WorkManager worker that drains the offline write queue.
 *
 * For each queued item, calls the corresponding Frappe REST endpoint:
 *   - "update"  → [FrappeApi.updateDocument]
 *   - "create"  → [FrappeApi.createDocument]
 *   - "submit"  → [FrappeApi.submitDocument]
 *   - "cancel"  → [FrappeApi.cancelDocument]
 *
 * Outcome handling:
 *   - Non-retryable client errors (400, 403, 404, 409, 422) mark FAILED immediately.
 *   - Malformed payloads, a missing docName and unknown operation types fail permanently.
 *   - Other failures (other HTTP errors, IOException, unexpected exceptions) are rescheduled
 *     with exponential backoff: 5 min * 2^retryCount, capped at 2 hours, until maxRetries
 *     is reached.
 *
 * Idempotency: before calling the remote, re-reads the local row by idempotency key; if it is
 * already done, skips.
 */
@HiltWorker
class OfflineQueueDrainWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    internal val frappeApi: FrappeApi?,
    internal val offlineQueueDao: OfflineQueueDao,
    private val moshi: Moshi
) : CoroutineWorker(context, params) {

    /**
     * The adapter is built lazily, once per worker instance, and only when a due item reaches
     * parsing.
     */
    private val payloadParser by lazy {
        moshi.adapter<Map<String, Any?>>(
            Types.newParameterizedType(
                Map::class.java, String::class.java, Any::class.java
            )
        )
    }

    // This always reports success, because each item's outcome is recorded on its own row as
    // done, failed or rescheduled.
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        OfflineQueueDrainPass(this@OfflineQueueDrainWorker)()
    }

    companion object {
        /** HTTP statuses treated as permanent client errors (no retry). */
        private val NON_RETRYABLE_STATUS_CODES = setOf(400, 403, 404, 409, 422)

        /**
         * Processes a single [OfflineQueueEntity] against the Frappe API.
         * Updates the queue row based on outcome (DONE, FAILED, or re-scheduled retry).
         */
        internal suspend fun processEntity(
            worker: OfflineQueueDrainWorker,
            api: FrappeApi,
            entity: OfflineQueueEntity
        ) {
            // Idempotency check: if already done, skip.
            val current = worker.offlineQueueDao.findByIdempotencyKey(entity.idempotencyKey)
            // The row is re-read by idempotency key rather than trusting the snapshot from
            // getDue, so an item already finished is not sent twice. A null result (no row
            // for that key) is not treated as done and processing continues.
            if (current?.status == "done") {
                Timber.d("OfflineQueueDrainWorker: %s already done (idempotency), skipping", entity.id)
                return
            }

            val payloadMap: Map<String, Any?> = try {
                // A JSON literal null parses to null and is treated as an empty payload. A parse
                // exception fails the item before it is marked in flight.
                worker.payloadParser.fromJson(entity.payload) ?: emptyMap()
            } catch (e: Exception) {
                Timber.e(e, "OfflineQueueDrainWorker: cannot parse payload for item %s — failing permanently", entity.id)
                worker.offlineQueueDao.markFailed(entity.id, "Payload parse error: ${e.message}")
                return
            }

            worker.offlineQueueDao.markInFlight(entity.id)
            Timber.d("OfflineQueueDrainWorker: executing %s op=%s docType=%s docName=%s", entity.id, entity.operationType, entity.docType, entity.docName)

            // The catch order matters: IllegalArgumentException, including a missing docName,
            // fails permanently and must come before the generic Exception handler, which retries.
            try {
                val response = when (entity.operationType) {
                    "update" -> api.updateDocument(entity.docType, entity.docName ?: throw IllegalArgumentException("docName required for update operation"), payloadMap)
                    "create" -> api.createDocument(entity.docType, payloadMap)
                    "submit" -> api.submitDocument(entity.docType, entity.docName ?: throw IllegalArgumentException("docName required for submit operation"))
                    "cancel" -> api.cancelDocument(entity.docType, entity.docName ?: throw IllegalArgumentException("docName required for cancel operation"))
                    else -> {
                        Timber.w("OfflineQueueDrainWorker: unknown operationType '%s' for item %s — failing", entity.operationType, entity.id)
                        worker.offlineQueueDao.markFailed(entity.id, "Unknown operation type: ${entity.operationType}")
                        // This returns from processEntity, so the response handling below never
                        // runs for an unknown type.
                        return
                    }
                }

                val code = response.code()
                if (response.isSuccessful) {
                    Timber.d("OfflineQueueDrainWorker: item %s succeeded (HTTP %d)", entity.id, code)
                    worker.offlineQueueDao.markDone(entity.id)
                } else {
                    if (code in NON_RETRYABLE_STATUS_CODES) {
                        // The error body is read at most once per response in each branch, since
                        // an OkHttp response body can only be consumed once.
                        val errMsg = response.errorBody()?.string() ?: "HTTP $code"
                        Timber.w("OfflineQueueDrainWorker: item %s client error HTTP %d — failing permanently: %s", entity.id, code, errMsg)
                        worker.offlineQueueDao.markFailed(entity.id, errMsg)
                    } else {
                        // Retryable failures keep the status code as a prefix so it survives into
                        // the stored last error.
                        val errMsg = "HTTP $code: ${response.errorBody()?.string() ?: "HTTP $code"}"
                        worker.scheduleRetry(entity, errMsg)
                    }
                }
            } catch (e: IllegalArgumentException) {
                Timber.e(e, "OfflineQueueDrainWorker: bad item %s — failing permanently", entity.id)
                worker.offlineQueueDao.markFailed(entity.id, e.message)
            } catch (e: IOException) {
                Timber.w(e, "OfflineQueueDrainWorker: IO error for item %s — scheduling retry", entity.id)
                worker.scheduleRetry(entity, e.message ?: "IOException")
            } catch (e: Exception) {
                Timber.e(e, "OfflineQueueDrainWorker: unexpected error for item %s — scheduling retry", entity.id)
                worker.scheduleRetry(entity, e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Re-schedules an entity for retry with exponential backoff, or marks FAILED
     * if max retries exceeded.
     */
    private suspend fun scheduleRetry(entity: OfflineQueueEntity, error: String) {
        // The count is compared as stored. This method never increments it; the log below reports
        // the upcoming attempt as retryCount + 1.
        if (entity.retryCount >= entity.maxRetries) {
            Timber.w("OfflineQueueDrainWorker: item %s exhausted %d retries — failing permanently", entity.id, entity.maxRetries
            )
            offlineQueueDao.markFailed(entity.id, "Max retries exceeded. Last error: $error")
        } else {
            // Exponential backoff: 5 min * 2^retryCount (cap at 2 hours)
            val backoffMs = minOf(
                (1L shl entity.retryCount) * 300_000L,
                7_200_000L
            )
            // For example, retryCount 3 gives 8 × 300 000 = 2 400 000 ms (40 min). From retryCount
            // 5 on, the product 9 600 000 exceeds the cap, so 7 200 000 ms (2 h) applies.
            val nextRetry = System.currentTimeMillis() + backoffMs
            Timber.d("OfflineQueueDrainWorker: item %s retry %d/%d in %d ms", entity.id, entity.retryCount + 1, entity.maxRetries, backoffMs
            )
            offlineQueueDao.markRetry(entity.id, nextRetry, error)
        }
    }

}
