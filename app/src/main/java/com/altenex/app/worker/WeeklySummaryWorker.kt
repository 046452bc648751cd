package com.altenex.app.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The weekly summary. */
class WeeklySummaryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = throw NotImplementedError("Step 8: the weekly summary")
}
