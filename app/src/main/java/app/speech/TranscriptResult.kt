package app.speech

/** A finished utterance: its transcript and the language (tag) it was heard in. */
data class TranscriptResult(@JvmField val transcript: String, @JvmField val language: String)
