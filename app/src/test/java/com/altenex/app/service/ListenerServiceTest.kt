package com.altenex.app.service

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.assistant.ui.PushMessage
import app.assistant.ui.PushMessageEvents
import app.di.AppComponent
import com.altenex.app.AlteNexApplication
import com.altenex.app.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ntfy.NtfyStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** The listener service against the ntfy stand-in: messages reach the chat's stream, ERP events their reminders. */
@RunWith(AndroidJUnit4::class)
class ListenerServiceTest {
    private val ntfy = NtfyStandIn()
    private val app = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    private val component = app.generatedComponent() as AppComponent
    private val received = CopyOnWriteArrayList<PushMessage>()
    /**
     * The collector is launched when the test object is built, so it is already listening before
     * anything is published. It fills the list from a Dispatchers.Default thread while the test
     * thread reads it, which is why the list is a CopyOnWriteArrayList.
     */
    private val collector = CoroutineScope(Dispatchers.Default).apply { launch { PushMessageEvents.incoming.collect { received += it } } }

    @After
    fun stop() {
        collector.cancel()
        ntfy.close()
    }


    @Test
    fun pushMessagesReachTheChatAndAnErpEventFulfilsItsReminder() {
        // commit() writes synchronously, so the ntfy URL and the topic are in place before the
        // service is created.
        component.prefsProvider.get().edit().putString("worker_base_url", "http://localhost:1/").putString("device_token", "t")
            .putString("ntfy_topic", "device-1").putString("ntfy_base_url", ntfy.url).commit()
        // The event key "Sales Order:on_submit" and the docname "SO-0001" correspond to the
        // doctype, event and docname that the JSON message carries below.
        val reminderId = runBlocking { component.reminderManagerProvider.get().schedule("SO-0001 was submitted", null, "Sales Order:on_submit", "SO-0001") }
        val service = Robolectric.buildService(AlteNexListenerService::class.java).create().startCommand(0, 1)
        // Publishing only after device-1 has one subscriber ties each publish to the service's own
        // subscription.
        waitFor { ntfy.subscriberCount("device-1") == 1 }

        ntfy.publish("device-1", "Stock of ITEM-002 is negative")
        ntfy.publish("device-1", """{"body":"Sales Order SO-0001 submitted","ack_required":true,"event":"on_submit","doctype":"Sales Order","docname":"SO-0001"}""")
        waitFor { received.size == 2 }
        assertEquals(PushMessage("Stock of ITEM-002 is negative", false), received[0])
        assertEquals(PushMessage("Sales Order SO-0001 submitted", true, "on_submit", "Sales Order", "SO-0001"), received[1])
        assertTrue(runBlocking { component.reminderDao().getById(reminderId)!!.isAcknowledged })
        // single() fails if there is no notification on the altenex_reminders channel, or more
        // than one.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.channelId == "altenex_reminders" }
        assertEquals("SO-0001 was submitted", notification.extras.getCharSequence("android.text").toString())
        service.destroy()
    }
}
