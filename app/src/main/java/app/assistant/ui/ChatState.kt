package app.assistant.ui

/** Where the chat's current turn is: idle, waiting for the reply, or ended in an error. */
enum class ChatState { IDLE, SENDING, ERROR }
