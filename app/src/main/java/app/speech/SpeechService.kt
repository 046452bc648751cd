package app.speech

import android.content.Context
import app.sound.ErrorSound
import app.sound.SoundPlayer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The voice conversation: listens through [speechController], hands the transcript to the chat (state
 * PROCESSING with [partialTranscript]) and speaks the reply through [player].
 */
class SpeechService(
    val context: Context,
    private val speechController: SpeechController,
    val player: ProxyTtsEngine,
    private val soundPlayer: SoundPlayer,
) {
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

    private var listenJob: Job? = null

    /**
     * Push to talk: a reply being spoken stops and the device's recogniser listens. Without one, a
     * snackbar offers one ("STT_UNAVAILABLE") and the recorder with the backend's stt takes its place.
     * The final transcript moves the turn to PROCESSING; a blank one ends it.
     */
    fun startListening() {
        if (mutableState.value == VoiceState.LISTENING) return
        player.stopRequested = true
        speakJob?.cancel()
        listenJob?.cancel()
        transcript.value = ""
        mutableState.value = VoiceState.LISTENING
        val hasRecogniser = speechController.isRecognitionAvailable()
        if (!hasRecogniser) eventFlow.tryEmit("STT_UNAVAILABLE")
        val results = if (hasRecogniser) speechController.listen(locale) else speechController.record(locale)
        listenJob = scope.launch {
            results.collect { result ->
                when (result) {
                    is PartialResult -> transcript.value = result.text
                    is FinalResult -> if (result.transcript.isBlank()) onBlankTranscript() else {
                        transcript.value = result.transcript
                        mutableState.value = VoiceState.PROCESSING
                    }
                    is RecognitionError -> {
                        soundPlayer.play(ErrorSound())
                        eventFlow.tryEmit(result.description)
                        stopConversation()
                    }
                    RecordingStarted -> {}
                }
            }
        }
    }

    /** The mic released: the utterance ends and is transcribed. In any other state the conversation ends. */
    fun stopListening() {
        if (mutableState.value == VoiceState.LISTENING) speechController.stopListening() else stopConversation()
    }

    /** Ends the conversation: playback stops and the state goes back to IDLE. */
    fun stopConversation() {
        player.stopRequested = true
        speakJob?.cancel()
        speakJob = null
        listenJob?.cancel()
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
