package com.altenex.app.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Foreground service that keeps the app alive while the voice conversation listens or speaks. */
class VoiceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        throw NotImplementedError("Step 9: foreground notification (microphone, media playback) while listening or speaking")
}
