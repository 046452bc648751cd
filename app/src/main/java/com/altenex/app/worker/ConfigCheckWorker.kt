package com.altenex.app.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.background.ConfigCheckItem
import app.background.ConfigCheckHolder
import app.remote.erp.FrappeApi
import com.altenex.app.data.remote.model.ConfigAuditResponse
import com.squareup.moshi.Moshi
import timber.log.Timber
import java.io.IOException

/**
 * Checks the ERP's configuration and hands a pending check to the chat: the ERP's configuration
 * audit lists its checks ([ConfigAuditResponse]); the first one that did not pass, blockers first,
 * becomes the pending [ConfigCheckItem] that the chat sends as a `[CONFIG CHECK]` message.
 */
class ConfigCheckWorker(
    context: Context,
    params: WorkerParameters,
    private val frappeApi: FrappeApi?,
    private val configCheckHolder: ConfigCheckHolder,
) : CoroutineWorker(context, params) {

    companion object {
        /** The ERP method that runs the configuration audit. */
        const val AUDIT_METHOD = "altenex.api.config_audit"
        private val severityOrder = listOf("BLOCKER", "WARNING")
    }

    override suspend fun doWork(): Result {
        // Not enrolled: nothing to check.
        val api = frappeApi ?: return Result.success()
        val response = try {
            api.callMethod(AUDIT_METHOD, emptyMap())
        } catch (e: IOException) {
            return Result.retry()
        }
        val message = response.body()?.message
        if (!response.isSuccessful || message == null) {
            return if (response.code() >= 500) Result.retry() else Result.failure()
        }
        val audit = Moshi.Builder().build().adapter(ConfigAuditResponse::class.java).fromJsonValue(message)
            ?: return Result.failure()
        val failed = audit.results.filter { !it.status.equals("pass", ignoreCase = true) }
            .sortedBy { severityOrder.indexOf(it.severity.uppercase()).let { i -> if (i < 0) severityOrder.size else i } }
            .firstOrNull() ?: return Result.success()
        val check = ConfigCheckItem(
            name = failed.checkName,
            category = failed.tier,
            severity = failed.severity,
            checkInstructions = failed.description,
            remediationHint = failed.remediation ?: "",
        )
        // A check the chat has not taken yet stays; this one comes again on the next run.
        if (configCheckHolder.mutableState.compareAndSet(null, check)) Timber.i("ConfigCheckWorker: pending check %s", check.name)
        return Result.success()
    }
}
