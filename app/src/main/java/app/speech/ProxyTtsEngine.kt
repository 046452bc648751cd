package app.speech

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import app.logging.AppLogger
import app.remote.erp.AlteNexApi
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Text to speech: the backend's voice (POST tts) played from a temp file, or the device's engine. */
class ProxyTtsEngine(
    private val context: Context,
    internal val api: AlteNexApi,
    internal val prefs: SharedPreferences,
) {
    internal val cacheDir: File get() = context.cacheDir

    /** Set to stop playback: a download in flight then plays nothing. */
    @Volatile var stopRequested = false
    @Volatile var mediaPlayer: MediaPlayer? = null
    @Volatile var systemTts: TextToSpeech? = null

    /** Speaks [text] in [language] (a language tag): the backend's voice, or the device's engine when that fails. */
    suspend fun speak(text: String, language: String) {
        stopRequested = false
        try {
            withContext(Dispatchers.IO) { ProxyTtsFetch(language, this@ProxyTtsEngine, text).fetch() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warn("Proxy TTS failed, the device speaks instead: ${e.message}")
            if (!stopRequested) speakWithSystemTts(text, language)
        }
    }

    /** Plays [file] with MediaPlayer on the main thread until it completes; cancelling stops it. */
    internal suspend fun playFile(file: File): Unit = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val player = MediaPlayer()
            mediaPlayer = player
            fun finish(error: Exception?) {
                if (mediaPlayer === player) mediaPlayer = null
                runCatching { player.release() }
                if (!cont.isActive) return
                if (error == null) cont.resume(Unit) else cont.resumeWithException(error)
            }
            player.setOnCompletionListener { finish(null) }
            player.setOnErrorListener { _, what, extra -> finish(IOException("MediaPlayer error $what/$extra")); true }
            cont.invokeOnCancellation {
                runCatching { player.stop() }
                finish(null)
            }
            try {
                player.setDataSource(file.path)
                player.prepare()
                player.start()
            } catch (e: Exception) {
                finish(e)
            }
        }
    }

    /** The device's TextToSpeech, created on first use; nothing is spoken when it can't start. */
    private suspend fun speakWithSystemTts(text: String, language: String): Unit = withContext(Dispatchers.Main) {
        if (systemTts == null) {
            val engine = Ref.ObjectRef<TextToSpeech?>()
            suspendCancellableCoroutine { cont -> engine.element = TextToSpeech(context, TtsInitListener(this@ProxyTtsEngine, engine, cont)) }
            if (systemTts == null) engine.element?.shutdown()
        }
        val tts = systemTts ?: return@withContext
        tts.language = Locale.forLanguageTag(language)
        val utteranceId = UUID.randomUUID().toString()
        suspendCancellableCoroutine { cont ->
            tts.setOnUtteranceProgressListener(TtsUtteranceListener(utteranceId, cont))
            cont.invokeOnCancellation { tts.stop() }
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        }
    }
}
