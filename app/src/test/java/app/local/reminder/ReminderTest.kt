/*
 * Checks reminders end to end through the real component. Scheduling stores a pending row but sets
 * an alarm for time reminders only, and cancelling removes both. A fired alarm posts a
 * notification that opens MainActivity and marks the reminder acknowledged. A boot broadcast
 * restores wiped alarms and enqueues the offline queue drain. Robolectric shadows expose the
 * scheduled alarms and posted notifications.
 */
package app.local.reminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import app.di.AppComponent
import com.altenex.app.AlteNexApplication
import com.altenex.app.waitFor
import com.altenex.app.ui.MainActivity
import com.altenex.app.worker.BootReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Reminders through the app's graph, its alarm receiver and its boot receiver. */
@RunWith(AndroidJUnit4::class)
class ReminderTest {
    private val app = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    private val component = app.generatedComponent() as AppComponent
    private val manager = component.reminderManagerProvider.get()
    /**
     * Shadow of the system AlarmManager, read to see what the reminder manager scheduled.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))


    @Test
    fun timeReminderIsStoredScheduledAndCancelledButAnEventReminderGetsNoAlarm() = runBlocking {
        val id = manager.schedule("Check the saw blade", System.currentTimeMillis() + 60_000, null, null)
        assertEquals("Check the saw blade", component.reminderDao().getPending().single().message)
        // A due time a minute ahead yields a scheduled alarm.
        assertNotNull(alarms.peekNextScheduledAlarm())
        manager.cancel(id)
        assertTrue(component.reminderDao().getPending().isEmpty())
        assertNull(alarms.peekNextScheduledAlarm())

        // No time, an event trigger and a document name: stored as an event reminder, with no
        // alarm set.
        manager.schedule("Tell me when it is submitted", null, "on_submit", "SO-0001")
        assertEquals("event", component.reminderDao().getPending().single().triggerType)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun firedAlarmPostsTheReminderNotificationThatOpensTheApp() {
        val id = runBlocking { manager.schedule("Call Acme about SO-0001", System.currentTimeMillis() + 1_000, null, null) }
        // Sends the alarm's PendingIntent directly instead of advancing the clock.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        waitFor { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        // Posted on the reminders channel, with the reminder text as the notification body.
        assertEquals("altenex_reminders", notification.channelId)
        assertEquals("Call Acme about SO-0001", notification.extras.getCharSequence("android.text").toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // The acknowledgement is written asynchronously after firing, so the test waits for it.
        waitFor { runBlocking { component.reminderDao().getById(id)!!.isAcknowledged } }
    }

    @Test
    fun bootReschedulesPendingRemindersAndEnqueuesTheDrain() {
        runBlocking { manager.schedule("Stocktake", System.currentTimeMillis() + 60_000, null, null) }
        // A reboot wipes the alarms.
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        assertNull(alarms.peekNextScheduledAlarm())
        // Addressed to BootReceiver by class.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        waitFor { alarms.peekNextScheduledAlarm() != null }
        // The drain is enqueued as unique work named offline_queue_drain.
        waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("offline_queue_drain").get().isNotEmpty() }
    }
}
