package com.altenex.app.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.background.BootRescheduleTask
import app.di.AppComponent
import app.local.reminder.ReminderManager
import app.offline.OfflineQueueRepository
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** After a reboot: the pending reminders are scheduled again and the offline queue drained ([BootRescheduleTask]). */
class BootReceiver : BroadcastReceiver() {
    lateinit var reminderManager: ReminderManager
    lateinit var offlineQueueRepository: OfflineQueueRepository

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED) return
        val component = BroadcastReceiverComponentManager.generatedComponent(context) as AppComponent
        reminderManager = component.reminderManagerProvider.get()
        offlineQueueRepository = component.offlineQueueRepositoryProvider.get()
        val pendingResult = goAsync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch { BootRescheduleTask(this@BootReceiver, action, pendingResult, scope)() }
    }
}
