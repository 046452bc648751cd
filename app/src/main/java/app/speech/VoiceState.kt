package app.speech

/** The voice conversation's state (the mic button dispatches on this order). */
enum class VoiceState { IDLE, LISTENING, PROCESSING, SPEAKING, INTERRUPTED }
