package com.altenex.app.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.background.ReminderFireTask
import app.di.AppComponent
import com.altenex.app.data.local.dao.ReminderDao
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** A reminder's alarm: shows its notification ([ReminderFireTask]) off the main thread. */
class ReminderAlarmReceiver : BroadcastReceiver() {
    lateinit var reminderDao: ReminderDao

    override fun onReceive(context: Context, intent: Intent) {
        reminderDao = (BroadcastReceiverComponentManager.generatedComponent(context) as AppComponent).reminderDao()
        val reminderId = intent.getStringExtra("reminder_id") ?: return
        val pendingResult = goAsync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch { ReminderFireTask(this@ReminderAlarmReceiver, reminderId, context, pendingResult, scope)() }
    }
}
