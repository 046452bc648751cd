/*
 * Terminal recognition outcome carrying the transcript text and its confidence score.
 */
package app.speech

data class FinalResult(val transcript: String, val confidence: Float) : RecognitionResult() {
    override fun toString(): String = "Final(transcript=$transcript, confidence=$confidence)"
}
