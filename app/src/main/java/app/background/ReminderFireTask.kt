/*
 * Handles one fired reminder alarm by looking up the reminder, posting a notification that opens
 * MainActivity, and then marking the reminder acknowledged.
 */
package app.background

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.altenex.app.R
import com.altenex.app.ui.MainActivity
import com.altenex.app.worker.ReminderAlarmReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import timber.log.Timber

/**
 * Coroutine work started by [ReminderAlarmReceiver]: shows the reminder notification and
 * acknowledges the reminder, then finishes the pending broadcast result and cancels the scope.
 */
internal class ReminderFireTask(
    private val receiver: ReminderAlarmReceiver,
    private val reminderId: String,
    private val context: Context,
    private val pendingResult: BroadcastReceiver.PendingResult,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke() {
        try {
            val dao = receiver.reminderDao
            val reminder = dao.getById(reminderId)
            // If the reminder is missing, nothing is posted and nothing is acknowledged, but the
            // finally block still releases the broadcast.
            if (reminder == null) {
                Timber.w("ReminderAlarmReceiver: reminder %s not found", reminderId)
                return
            }

            // Request code 0 with a plain MainActivity intent means every reminder shares one
            // PendingIntent.
            val contentIntent = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, "altenex_reminders").apply {
                setSmallIcon(R.drawable.ic_notification)
                setContentTitle("AlteNex Reminder")
                setContentText(reminder.message)
                setStyle(NotificationCompat.BigTextStyle().bigText(reminder.message))
                setContentIntent(contentIntent)
                setAutoCancel(true)
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
            }.build()

            val notificationManager = context.getSystemService(NotificationManager::class.java)!!
            // The notification id comes from the reminder's tag string, so firing the same
            // reminder again replaces its notification instead of adding another.
            notificationManager.notify("reminder:$reminderId".hashCode(), notification)

            // Acknowledgement happens only after notify succeeds, so if building or posting the
            // notification throws, the reminder stays unacknowledged.
            dao.acknowledge(reminderId)
            Timber.d("ReminderAlarmReceiver: fired reminder %s", reminderId)
        } finally {
            pendingResult.finish()
            scope.cancel()
        }
    }
}
