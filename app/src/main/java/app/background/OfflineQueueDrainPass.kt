package app.background

import com.altenex.app.worker.OfflineQueueDrainWorker
import v5.c_2
import w2.r_2

/**
 * One drain pass over the offline queue of [OfflineQueueDrainWorker].
 */
internal class OfflineQueueDrainPass(
    private val worker: OfflineQueueDrainWorker,
) {
    suspend operator fun invoke(): Any {
        // Without an api, the pass returns without touching the queue.
        val api = worker.api ?: run {
            c_2.a.a("OfflineQueueDrainWorker: device not enrolled \u2014 skipping")
            return r_2.a()
        }

        // 30 * 60 * 1000 = 1,800,000 ms. The reset runs before getDue, so this pass can fetch
        // anything it releases.
        val staleThreshold = System.currentTimeMillis() - (30 * 60 * 1000L) // 30 min
        worker.queueDao.resetStaleInFlight(staleThreshold)

        val now = System.currentTimeMillis()
        val items = worker.queueDao.getDue(now)
        c_2.a.a("OfflineQueueDrainWorker: %d item(s) due for processing", items.size)

        for (item in items) {
            worker.processItem(api, item)
        }

        // An exception from processItem skips pruning for this pass.
        worker.queueDao.pruneDone()
        c_2.a.a("OfflineQueueDrainWorker: drain pass complete")
        return r_2.a()
    }
}
