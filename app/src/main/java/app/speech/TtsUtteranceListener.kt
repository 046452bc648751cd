/*
 * Resumes a waiting coroutine once the utterance with the matching id finishes or fails, so a
 * caller can suspend until that speech ends.
 */
package app.speech

import android.speech.tts.UtteranceProgressListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class TtsUtteranceListener(
    private val utteranceId: String,
    private val continuation: CancellableContinuation<Unit>,
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
    }

    override fun onDone(utteranceId: String?) {
        // Callbacks for other utterance ids are ignored, and isActive prevents a second resume
        // after completion or cancellation.
        if (utteranceId == this.utteranceId && continuation.isActive) {
            continuation.resume(Unit)
        }
    }

    override fun onError(utteranceId: String?) {
        if (utteranceId == this.utteranceId && continuation.isActive) {
            continuation.resume(Unit)
        }
    }
}
