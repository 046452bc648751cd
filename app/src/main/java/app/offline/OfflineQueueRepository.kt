/*
 * Turns a confirmed ERP tool call into a create, update or submit row in the offline queue and
 * schedules a drain. enqueue maps the call through toOperation, stores the row with fresh ids and
 * a JSON payload, then requests a network-bound drain; an unknown tool, or a missing doctype, name
 * or job card, returns false before anything is stored.
 */
package app.offline

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.altenex.app.worker.OfflineQueueDrainWorker
import app.logging.AppLogger
import com.altenex.app.data.local.dao.OfflineQueueDao
import com.altenex.app.data.local.entity.OfflineQueueEntity
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The offline queue: a confirmed ERP write that failed for want of network is stored as a create,
 * update or submit operation, which OfflineQueueDrainWorker replays when the device is back online.
 */
class OfflineQueueRepository(
    private val dao: OfflineQueueDao,
    moshi: Moshi,
    private val context: Context,
) {
    private val payloadAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    /**
     * docName is null only for a create; update and submit operations always carry one.
     */
    private class Operation(val type: String, val docType: String, val docName: String?, val payload: Map<String, Any?>)

    /** Queues the write of tool [toolName]; false for a tool the queue cannot replay. */
    suspend fun enqueue(toolName: String, args: Map<String, Any?>): Boolean {
        val op = toOperation(toolName, args) ?: return false
        // Each row gets its own random idempotency key, so enqueueing the same call twice gives
        // two rows with different keys.
        dao.enqueue(
            OfflineQueueEntity(
                id = UUID.randomUUID().toString(),
                operationType = op.type,
                docType = op.docType,
                docName = op.docName,
                payload = payloadAdapter.toJson(op.payload),
                idempotencyKey = UUID.randomUUID().toString(),
                errorMessage = null,
            )
        )
        // A scheduling failure is only logged; the row is already stored, so the method still
        // returns true.
        try {
            scheduleDrain()
        } catch (e: Exception) {
            // The row stays queued; the next drain (connectivity, boot) picks it up.
            AppLogger.warn("OfflineQueueRepository: drain not scheduled: %s", e.message)
        }
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun toOperation(toolName: String, args: Map<String, Any?>): Operation? {
        // Device local time when the write is queued, not when it is replayed; used by start_job
        // and complete_job.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // A missing or non-map fields argument becomes an empty map, so an erpnext_create without
        // fields queues an empty create.
        val fields = args["fields"] as? Map<String, Any?> ?: emptyMap()
        val doctype = args["doctype"] as? String
        val jobCard = args["job_card_name"] as? String
        // A return null inside these let blocks leaves toOperation itself, so an update or submit
        // without a name string queues nothing.
        return when (toolName) {
            "erpnext_create" -> doctype?.let { Operation("create", it, null, fields) }
            "erpnext_update" -> doctype?.let { Operation("update", it, args["name"] as? String ?: return null, fields) }
            "erpnext_submit" -> doctype?.let { Operation("submit", it, args["name"] as? String ?: return null, emptyMap()) }
            "keyword_cleanup_occurrence" -> doctype?.let {
                val field = args["fieldName"] as? String ?: return null
                Operation("update", it, args["docName"] as? String ?: return null, mapOf(field to args["newValue"]))
            }
            "start_job" -> jobCard?.let {
                Operation("update", "Job Card", it, mapOf("status" to "Work In Progress", "actual_start_date" to now))
            }
            "complete_job" -> jobCard?.let {
                Operation("update", "Job Card", it, mapOf("status" to "Completed", "actual_end_date" to now))
            }
            "progress_job" -> jobCard?.let {
                // Only these three keys are kept: completed_qty 5 plus job_card_name "JC-1" queues
                // an update of JC-1 with just completed_qty 5.
                Operation("update", "Job Card", it, args.filterKeys { k -> k in setOf("completed_qty", "process_loss_qty", "notes") })
            }
            else -> null
        }
    }

    /** Enqueues one drain of the queue, to run once the device has a network connection. */
    fun scheduleDrain() {
        val request = OneTimeWorkRequest.Builder(OfflineQueueDrainWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // All drains share one unique name: a new request is appended after a pending one, or
        // replaces a chain that failed or was cancelled.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("offline_queue_drain", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
