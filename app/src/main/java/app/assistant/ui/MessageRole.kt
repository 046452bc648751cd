package app.assistant.ui

/** Who wrote a chat message. */
enum class MessageRole { USER, ASSISTANT, TOOL }
