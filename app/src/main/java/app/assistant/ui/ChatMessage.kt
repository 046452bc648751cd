/*
 * Immutable chat entry record whose id and text are exposed as public JVM fields instead of
 * getters.
 */
package app.assistant.ui

data class ChatMessage(
    @JvmField val id: String,
    val role: MessageRole,
    @JvmField val text: String,
    val toolName: String?,
    val isConfirmedWrite: Boolean,
    val timestamp: Long,
    val imageUri: String?,
    val feedback: String?,
    val errorDetail: String?
)
