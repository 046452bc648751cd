package app.dispatch

/** What the recogniser has heard so far while the user speaks, shown at the bottom of the chat. */
data class SpeechState(val transcript: String)
