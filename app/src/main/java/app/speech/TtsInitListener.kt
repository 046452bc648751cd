package app.speech

import android.speech.tts.TextToSpeech
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import app.logging.AppLogger

internal class TtsInitListener(
    private val engine: ProxyTtsEngine,
    private val ttsRef: Ref.ObjectRef<TextToSpeech?>,
    private val continuation: CancellableContinuation<TextToSpeech?>,
) : TextToSpeech.OnInitListener {
    /**
     * The continuation is resumed on both outcomes so the awaiting caller never hangs.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            engine.systemTts = ttsRef.element
            continuation.resume(ttsRef.element)
        } else {
            // On failure the engine (null when onInit runs inside its constructor) is still returned,
            // but systemTts is left unset.
            continuation.resume(ttsRef.element)
            AppLogger.warn("Android TTS initialization failed with status $status")
        }
    }
}
