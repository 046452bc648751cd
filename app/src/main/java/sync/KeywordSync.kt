package sync

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import com.altenex.app.worker.KeywordSyncWorker

/** A one-time keyword sync, run once the network is up. */
fun oneTimeKeywordSyncRequest(): OneTimeWorkRequest =
    OneTimeWorkRequestBuilder<KeywordSyncWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
