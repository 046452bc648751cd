package app.speech

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import app.remote.erp.AlteNexApi
import java.io.File

/** Text to speech: the backend's voice (POST tts) played from a temp file, or the device's engine. */
class ProxyTtsEngine(
    private val context: Context,
    api: AlteNexApi,
    internal val prefs: SharedPreferences,
) {
    internal val proxyApi: AlteNexApi = api
    internal val cacheDir: File get() = context.cacheDir

    /** Set to stop playback: a download in flight then plays nothing. */
    @Volatile var stopRequested = false
    @Volatile var mediaPlayer: MediaPlayer? = null
    @Volatile var systemTts: TextToSpeech? = null

    suspend fun speak(text: String, language: String): Unit =
        throw NotImplementedError("Step 9: speak through the backend's TTS (ProxyTtsFetch), else the device's TextToSpeech")

    internal suspend fun playFile(file: File): Unit =
        throw NotImplementedError("Step 9: play the downloaded audio with MediaPlayer until it completes")
}
