package com.altenex.app.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.remote.erp.AlteNexApi
import com.altenex.app.data.local.dao.KeywordEntryDao
import com.altenex.app.data.local.entity.KeywordEntryEntity
import java.io.IOException

/**
 * Brings the privacy filter's keyword table up to the backend's version: the entries newer than the
 * highest server version held are stored; a first (full) sync also drops server entries the backend
 * no longer lists.
 */
class KeywordSyncWorker(
    context: Context,
    params: WorkerParameters,
    private val api: AlteNexApi?,
    private val keywordEntryDao: KeywordEntryDao,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Not enrolled: nothing to sync.
        val api = api ?: return Result.success()
        val since = keywordEntryDao.getMaxServerVersion() ?: 0L
        val response = try {
            api.getKeywords(since)
        } catch (e: IOException) {
            return Result.retry()
        }
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            return if (response.code() >= 500) Result.retry() else Result.failure()
        }
        val now = System.currentTimeMillis()
        val entries = body.entries.map {
            KeywordEntryEntity(
                id = "server:" + it.realWord,
                realWord = it.realWord,
                codeword = it.codeword,
                category = it.category,
                serverVersion = body.version,
                syncedAt = now,
            )
        }
        keywordEntryDao.insertAll(entries)
        if (since == 0L) keywordEntryDao.deleteServerEntriesNotInList(entries.map { it.id })
        return Result.success()
    }
}
