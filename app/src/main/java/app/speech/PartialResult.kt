/*
 * Interim recognition text, emitted while listening before the final outcome.
 */
package app.speech

data class PartialResult(val text: String) : RecognitionResult() {
    override fun toString(): String = "Partial(text=$text)"
}
