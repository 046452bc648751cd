package app.sound

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import app.logging.AppLogger

/** Short UI sounds: a tone of [toneType] for [durationMs]. */
sealed class Sound(val toneType: Int, val durationMs: Int)

class SuccessSound(toneType: Int = ToneGenerator.TONE_PROP_ACK, durationMs: Int = 150) : Sound(toneType, durationMs)

class ErrorSound(toneType: Int = ToneGenerator.TONE_PROP_NACK, durationMs: Int = 200) : Sound(toneType, durationMs)

class MessageSentSound(toneType: Int = ToneGenerator.TONE_PROP_BEEP, durationMs: Int = 80) : Sound(toneType, durationMs)

/** Plays the app's UI sounds on the notification stream. */
class SoundPlayer(private val context: Context) {
    fun play(sound: Sound) {
        try {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)
            tone.startTone(sound.toneType, sound.durationMs)
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, sound.durationMs + 50L)
        } catch (e: RuntimeException) {
            // A device without a free audio track plays nothing rather than failing the chat.
            AppLogger.warn("SoundPlayer: cannot play %s: %s", sound.javaClass.simpleName, e.message)
        }
    }
}
