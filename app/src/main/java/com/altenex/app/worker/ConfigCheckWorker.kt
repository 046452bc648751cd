package com.altenex.app.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.background.StateHolder
import app.remote.erp.FrappeApi

/** Checks the ERP's configuration and hands a pending check to the chat. */
class ConfigCheckWorker(
    context: Context,
    params: WorkerParameters,
    private val frappeApi: FrappeApi?,
    private val stateHolder: StateHolder,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = throw NotImplementedError("Step 8: the config check")
}
