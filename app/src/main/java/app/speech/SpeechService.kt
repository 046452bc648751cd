package app.speech

import android.content.Context
import app.sound.PushClient
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The voice conversation: listens through [speechController], hands the transcript to the chat (state
 * PROCESSING with [partialTranscript]) and speaks the reply through [player].
 */
class SpeechService(
    val context: Context,
    private val speechController: SpeechController,
    proxyTtsEngine: ProxyTtsEngine,
    private val pushClient: PushClient,
) {
    val player: ProxyTtsEngine = proxyTtsEngine
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val mutableState = MutableStateFlow(VoiceState.IDLE)
    val voiceState: StateFlow<VoiceState> = mutableState

    private val transcript = MutableStateFlow("")
    val partialTranscript: StateFlow<String> = transcript

    /** One-off messages for the screen, e.g. "STT_UNAVAILABLE" when the device has no recogniser. */
    private val eventFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = eventFlow

    @Volatile var locale: Locale = Locale.getDefault()
    @Volatile var speakJob: Job? = null

    suspend fun speak(text: String, language: String) {
        try {
            player.speak(text, language)
        } finally {
            if (mutableState.value == VoiceState.SPEAKING) mutableState.value = VoiceState.IDLE
        }
    }

    fun startListening(): Unit =
        throw NotImplementedError("Step 9: record through SpeechController and publish the transcript")

    /** Ends the conversation: playback stops and the state goes back to IDLE. */
    fun stopConversation() {
        player.stopRequested = true
        speakJob?.cancel()
        speakJob = null
        transcript.value = ""
        mutableState.value = VoiceState.IDLE
    }

    fun resetToIdle() {
        mutableState.value = VoiceState.IDLE
    }

    /** Nothing was heard: the turn ends without a message. */
    fun onBlankTranscript() {
        transcript.value = ""
        resetToIdle()
    }
}
