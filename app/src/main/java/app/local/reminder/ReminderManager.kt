package app.local.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.altenex.app.data.local.dao.ReminderDao
import com.altenex.app.data.local.entity.ReminderEntity
import app.logging.AppLogger
import com.altenex.app.worker.ReminderAlarmReceiver
import java.util.UUID

/**
 * Persists reminders in Room and registers precise AlarmManager exact alarms.
 *
 * — Register:    DAO insert + AlarmManager.setExactAndAllowWhileIdle()
 * — Cancel:      DAO delete by id + AlarmManager.cancel()
 * — Acknowledge: DAO acknowledge + AlarmManager.cancel()
 *
 * Uses exact alarms on Android 12+ (API ≥ 31) only when they may be scheduled.
 * If exact-alarm permission is not yet granted, falls back to inexact scheduling.
 */
class ReminderManager(
    private val context: Context,
    private val reminderDao: ReminderDao
) {
    /**
     * Throws at construction if the AlarmManager service is unavailable.
     */
    private val alarmManager: AlarmManager =
        context.getSystemService(AlarmManager::class.java)!!

    /**
     * Persists [message], time or event trigger, and the watched [erpDocName] (null: any document).
     * Returns the generated reminderId.
     */
    suspend fun schedule(
        message: String,
        triggerAtMs: Long?,
        event: String?,
        erpDocName: String?
    ): String {
        val reminderId = UUID.randomUUID().toString()
        reminderDao.insert(
            ReminderEntity(
                id = reminderId,
                message = message,
                triggerType = if (triggerAtMs != null) "time" else "event",
                triggerAtMs = triggerAtMs,
                erpEvent = event,
                erpDocName = erpDocName
            )
        )

        // Register an exact alarm when the trigger is time-based.
        if (triggerAtMs != null) {
            scheduleAlarm(reminderId, triggerAtMs)
        }

        AppLogger.logger.log("ReminderManager: scheduled %s at %s / event=%s", reminderId, triggerAtMs, event)
        return reminderId
    }

    /**
     * Removes the reminder from Room and cancels the pending alarm.
     */
    suspend fun cancel(reminderId: String) {
        // Must match scheduleAlarm's request code and receiver class. FLAG_NO_CREATE yields null
        // when no alarm exists, as for event reminders.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reminderId.hashCode(),
            Intent(context, ReminderAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            // Cancelling the PendingIntent too makes later FLAG_NO_CREATE lookups return null.
            pendingIntent.cancel()
        }
        reminderDao.deleteById(reminderId)
        AppLogger.logger.log("ReminderManager: cancelled %s", reminderId)
    }

    /**
     * Marks any pending reminder for [event] + [erpDocName] as acknowledged
     * and cancels its alarm. Returns the acknowledged reminders.
     */
    suspend fun acknowledgeForEvent(event: String, erpDocName: String): List<ReminderEntity> {
        // Reminders with no erpDocName match every document.
        val pending = reminderDao.getPendingForEvent(event)
            .filter { it.erpDocName == null || it.erpDocName == erpDocName }

        for (reminder in pending) {
            // Cancel its alarm if time-based.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                reminder.id.hashCode(),
                Intent(context, ReminderAlarmReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
            reminderDao.acknowledge(reminder.id)
        }
        // These are the rows as read before acknowledgement.
        return pending
    }

    /**
     * Re-registers all pending time-based alarms. Must be called on boot
     * because AlarmManager alarms are wiped on reboot.
     */
    suspend fun rescheduleAfterReboot() {
        val pending = reminderDao.getPendingTimeReminders()
        val now = System.currentTimeMillis()
        for (reminder in pending.filter { it.triggerAtMs != null }) {
            val triggerAtMs = reminder.triggerAtMs!!
            // Missed triggers fire one second from now. For example, with now = 50_000 the alarm
            // is set for 51_000.
            if (triggerAtMs > now) {
                scheduleAlarm(reminder.id, triggerAtMs)
            } else {
                // Missed — fire within 1 second.
                scheduleAlarm(reminder.id, now + 1_000L)
            }
        }
        AppLogger.logger.log("ReminderManager: rescheduled %d reminders after reboot", pending.size)
    }

    // ── Internal helpers ────────────────────────────────────────────────────────

    private fun scheduleAlarm(reminderId: String, triggerAtMs: Long) {
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reminderId.hashCode(),
            Intent(context, ReminderAlarmReceiver::class.java).apply {
                // Extras don't count in PendingIntent matching, so cancel finds this alarm without
                // the extra.
                putExtra("reminder_id", reminderId)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // canScheduleExactAlarms exists only from API 31. Below that, exact alarms need no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !alarmManager.canScheduleExactAlarms()
        ) {
            AppLogger.logger.warn(
                "ReminderManager: exact alarms not permitted — scheduling inexact for %s (may fire late)",
                reminderId
            )
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent
            )
        } else {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent
            )
        }
    }
}
