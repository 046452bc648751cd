package app.speech

/** What speech recognition reports: [RecordingStarted], [PartialResult], [FinalResult] or [RecognitionError]. */
sealed class RecognitionResult

object RecordingStarted : RecognitionResult() {
    override fun toString(): String = "RecordingStarted"
}
