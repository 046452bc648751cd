package app.background

import android.content.BroadcastReceiver
import com.altenex.app.worker.BootReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import timber.log.Timber

/**
 * Coroutine work started by [BootReceiver]: reschedules reminders and triggers a queue drain,
 * then finishes the pending broadcast result and cancels the scope.
 */
internal class BootRescheduleTask(
    private val receiver: BootReceiver,
    private val action: String,
    private val pendingResult: BroadcastReceiver.PendingResult,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke() {
        try {
            // If this throws, the drain is never scheduled.
            receiver.reminderManager.rescheduleAfterReboot()
            receiver.offlineQueueRepository.scheduleDrain()
            Timber.d("BootReceiver: rescheduled reminders and triggered queue drain after $action")
        } finally {
            // Runs even when rescheduling or draining throws, so the broadcast is always finished
            // before the scope is cancelled.
            pendingResult.finish()
            scope.cancel()
        }
    }
}
