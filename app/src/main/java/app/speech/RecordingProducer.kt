package app.speech

import java.io.File
import java.util.Locale
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import app.logging.AppLogger
import recording.AudioRecorder

internal class RecordingProducer(
    private val owner: SpeechController,
    private val locale: Locale,
) {
    suspend fun ProducerScope<RecognitionResult>.produceRecording() {
        // The channel and locale are published before recording starts.
        owner.resultChannel = channel
        owner.locale = locale

        // The timestamp in the name keeps each recording in the cache dir separate from earlier
        // ones.
        val file = File(owner.context.cacheDir, "stt_${System.currentTimeMillis()}.m4a")
        owner.audioFile = file
        val recorder = AudioRecorder(owner.context)
        owner.recorder = recorder

        try {
            recorder.start(file)
            trySend(RecordingStarted)
        } catch (err: Exception) {
            AppLogger.error(err, "STT: WhisperRecorder failed to start")
            trySend(
                RecognitionError(
                    code = -1,
                    description = "Recording failed: ${err.message}",
                )
            )
            // Clear what was published above so nothing later finds a recorder that never started;
            // closing and returning skips awaitClose.
            owner.recorder = null
            owner.audioFile = null
            owner.resultChannel = null
            close()
            return
        }

        // Runs once the channel is closed.
        awaitClose {
            // The recorder is released before the controller's references are cleared.
            recorder.release()
            owner.recorder = null
            owner.resultChannel = null
            owner.audioFile = null
        }
    }
}
