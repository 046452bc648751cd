/*
 * Starts a microphone recording for one record flow and publishes its locale, target file,
 * recorder and result channel on the shared SpeechController, so that stopListening can end and
 * upload it. A successful start emits RecordingStarted. A failed start emits a RecognitionError
 * with code -1, clears those fields and closes the channel. The transcript itself is sent later by
 * stopListening.
 */
package app.speech

import java.io.File
import java.util.Locale
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import app.logging.AppLogger
import recording.AudioRecorder

internal class RecordingProducer(
    private val controller: SpeechController,
    private val locale: Locale,
) {
    suspend fun ProducerScope<RecognitionResult>.produceRecording() {
        controller.resultChannel = channel
        controller.locale = locale

        val file = File(controller.context.cacheDir, "stt_${System.currentTimeMillis()}.m4a")
        controller.audioFile = file
        val recorder = AudioRecorder(controller.context)
        controller.recorder = recorder

        try {
            recorder.start(file)
            trySend(RecordingStarted)
        } catch (err: Exception) {
            AppLogger.error(err, "STT: AudioRecorder failed to start")
            trySend(
                RecognitionError(
                    code = -1,
                    description = "Recording failed: ${err.message}",
                )
            )
            controller.recorder = null
            controller.audioFile = null
            controller.resultChannel = null
            close()
            return
        }

        // Runs once the channel is closed.
        awaitClose {
            recorder.release()
            controller.recorder = null
            controller.resultChannel = null
            controller.audioFile = null
        }
    }
}
