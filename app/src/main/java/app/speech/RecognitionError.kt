/*
 * Failure outcome: a recogniser error code, or -1 for recording and upload failures.
 */
package app.speech

data class RecognitionError(val code: Int, val description: String) : RecognitionResult() {
    override fun toString(): String = "Error(code=$code, description=$description)"
}
