/*
 * Runs one drain of the worker's offline queue. It returns early when the worker has no API
 * client, resets stale in-flight entries, processes each due item in order, and then prunes
 * finished entries.
 */
package app.background

import com.altenex.app.worker.OfflineQueueDrainWorker
import androidx.work.ListenableWorker.Result
import timber.log.Timber

/**
 * One drain pass over the offline queue of [OfflineQueueDrainWorker].
 */
internal class OfflineQueueDrainPass(
    private val worker: OfflineQueueDrainWorker,
) {
    suspend operator fun invoke(): Result {
        // A null API returns success rather than a failure or retry, so the run ends without
        // WorkManager treating it as failed.
        val api = worker.frappeApi ?: run {
            Timber.d("OfflineQueueDrainWorker: device not enrolled — skipping")
            return Result.success()
        }

        // With a 30-minute cutoff, an entry put in flight at 10:00 counts as stale for a pass that
        // starts at 10:31 or later.
        val staleThreshold = System.currentTimeMillis() - (30 * 60 * 1000L) // 30 min
        // Stale entries are reset before due items are read, so this same pass already sees the
        // result of the reset.
        worker.offlineQueueDao.resetStaleInFlight(staleThreshold)

        val now = System.currentTimeMillis()
        val items = worker.offlineQueueDao.getDue(now)
        Timber.d("OfflineQueueDrainWorker: %d item(s) due for processing", items.size)

        for (item in items) {
            OfflineQueueDrainWorker.processEntity(worker, api, item)
        }

        // An exception from processEntity skips pruning for this pass.
        worker.offlineQueueDao.pruneDone()
        Timber.d("OfflineQueueDrainWorker: drain pass complete")
        return Result.success()
    }
}
