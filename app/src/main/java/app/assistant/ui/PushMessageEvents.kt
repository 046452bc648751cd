package app.assistant.ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** A push (ntfy) message; one with [ackRequired] is answered by the chat. An ERP event names its document. */
data class PushMessage(
    val body: String,
    val ackRequired: Boolean,
    val event: String? = null,
    val docType: String? = null,
    val docName: String? = null,
)

/** The app-wide stream of incoming push messages: the push listener emits, the chat collects. */
object PushMessageEvents {
    private val events = MutableSharedFlow<PushMessage>(extraBufferCapacity = 16)
    val incoming: SharedFlow<PushMessage> = events

    fun emit(message: PushMessage): Boolean = events.tryEmit(message)
}
