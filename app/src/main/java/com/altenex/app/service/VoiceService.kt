package com.altenex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.di.ServiceComponentImpl
import app.speech.VoiceState
import com.altenex.app.R
import dagger.hilt.android.internal.managers.ServiceComponentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import platform.compat.PlatformCompat

/** Foreground service that keeps the app alive while the voice conversation listens or speaks. */
class VoiceService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watchJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Voice conversation", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Voice conversation")
            .build()
        PlatformCompat.startVoiceForeground(this, notification)
        // The service ends with the conversation: once the voice state is back to IDLE.
        val voice = (ServiceComponentManager(this).generatedComponent() as ServiceComponentImpl).singletonComponent.speechServiceProvider.get()
        if (watchJob?.isActive != true) watchJob = scope.launch {
            voice.voiceState.first { it == VoiceState.IDLE }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.altenex.app.VOICE_START"
        private const val CHANNEL_ID = "altenex_voice"
    }
}
