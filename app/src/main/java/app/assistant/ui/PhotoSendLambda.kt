/*
 * Turns a captured photo and caption into a multimodal user turn, runs it through the chat engine,
 * and stores each resulting event in the chat repository. The steps run in order: the sanitizer
 * readiness check, photo processing on the IO dispatcher, storing the photo message, rebuilding
 * context, then the engine turn. Send status goes from SENDING to IDLE or ERROR. Failures save a
 * chat message instead of throwing, but cancellation is always rethrown. Queued messages are sent
 * only when the event loop ends without a ChatErrorMessage or exception.
 */
package app.assistant.ui

import android.net.Uri
import android.util.Base64
import com.altenex.app.data.remote.model.LlmMessage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.readBytes
import app.erp.tools.SpokenReply
import app.erp.tools.ChatErrorMessage
import app.erp.tools.ToolCallResult
import app.erp.tools.SuccessResult
import app.erp.tools.ErrorResult
import app.erp.tools.CancelledResult
import app.erp.tools.OfflineResult
import app.prompt.SystemPrompts

/**
 * Sends a photo with an optional caption as a multimodal user turn.
 *
 * System prompt: optional name preamble + [SystemPrompts.BASE].
 */
internal class PhotoSendLambda(
    private val viewModel: AssistantViewModel,
    private val photoFile: File,
    private val caption: String,
) {
    suspend operator fun invoke() {
        viewModel._sendStatus.value = ChatState.SENDING

        // Photos may only be sent once the privacy filter is ready
        if (!viewModel.sanitizer.isReady()) {
            // Returning here leaves the original photo file untouched, because it is deleted only
            // after processing succeeds.
            viewModel._sendStatus.value = ChatState.ERROR
            viewModel.chatRepository.saveAssistantMessage(
                "Privacy filter is still loading — please wait a moment before sending photos.",
                viewModel.sessionId,
            )
            return
        }

        val processedFile: File
        try {
            // Processing runs on Dispatchers.IO, and its result is the file that is kept,
            // registered and encoded from here on.
            processedFile = withContext(Dispatchers.IO) {
                viewModel.photoProcessor.processAndSavePhoto(photoFile)
            }
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation propagating instead of reporting it as a
            // photo failure.
            if (e is CancellationException) throw e
            viewModel._sendStatus.value = ChatState.ERROR
            viewModel.chatRepository.saveAssistantMessage(
                "Couldn't process that photo — please try again.",
                viewModel.sessionId,
            )
            return
        }

        try {
            // The input file is removed only once a processed copy exists.
            photoFile.delete()

            val photoId = UUID.randomUUID().toString()
            // The random id also appears in the text part as "[Photo ID: …]", which pairs the
            // stored file with what the model sees.
            viewModel.photoRepository.files[photoId] = processedFile

            // NO_WRAP keeps the encoding free of line breaks so it can be embedded directly in the
            // data URL below.
            val base64 = Base64.encodeToString(processedFile.readBytes(), Base64.NO_WRAP)
            val uri = Uri.fromFile(processedFile).toString()

            // A blank caption such as "   " becomes "Analyze this photo" for both the stored
            // message and the model text.
            val captionText = caption.ifBlank { "Analyze this photo" }
            viewModel.chatRepository.savePhotoMessage(photoId, captionText, uri, viewModel.sessionId)

            // Build context: structured [text, image_url] content block
            val contextMessages = viewModel.chatRepository
                .loadContextMessages(viewModel.sessionId)

            val multimodalMsg = LlmMessage(
                role = "user",
                content = listOf(
                    mapOf("type" to "text", "text" to "[Photo ID: $photoId] $captionText"),
                    mapOf(
                        "type" to "image_url",
                        "image_url" to mapOf("url" to "data:image/jpeg;base64,$base64", "detail" to "auto"),
                    ),
                ),
            )

            // Replace last user message or append
            if (contextMessages.isNotEmpty() && contextMessages.last().role == "user") {
                // If the history ends with a user turn, that turn is overwritten in place, so the
                // model gets a single user turn carrying the image; otherwise the image turn is
                // appended.
                contextMessages[contextMessages.lastIndex] = multimodalMsg
            } else {
                contextMessages.add(multimodalMsg)
            }

            val userName = viewModel.prefs.getString("user_full_name", null)
            // A null or blank stored name falls back to BASE alone, with no preamble.
            val systemPrompt = if (!userName.isNullOrBlank()) {
                "The user's name is $userName. Address them by their first name.\n\n" +
                SystemPrompts.BASE
            } else {
                SystemPrompts.BASE
            }

            val events = viewModel.chatEngine.handleTurn(systemPrompt, contextMessages, viewModel.routeMode.value)
            for (event in events) {
                when (event) {
                    is SpokenReply -> {
                        val clean = FrustrationDetector.stripFrustrationMarker(event.content)
                        // The marker is tested on the raw content, before stripping, so detection
                        // still works while only the cleaned text is saved.
                        val shouldSmart = FrustrationDetector.FRUSTRATION_MARKER.containsMatchIn(event.content)
                        if (shouldSmart) viewModel._routeMode.value = "smart"
                        viewModel.chatRepository.saveAssistantMessage(clean, viewModel.sessionId)
                    }
                    is ToolCallResult -> {
                        // Status label for the tool call result
                        val resultLabel = when (val r = event.result) {
                            is SuccessResult   -> "✓ ${event.toolName}"
                            is ErrorResult     -> "✗ ${event.toolName}: ${r.message}"
                            is CancelledResult -> "○ ${event.toolName} cancelled"
                            is OfflineResult   -> "⏳ ${event.toolName} queued (offline)"
                        }
                        viewModel.chatRepository.saveToolMessage(event.toolName, event.callId, resultLabel, viewModel.sessionId)
                    }
                    is ChatErrorMessage -> {
                        // The first ChatErrorMessage ends the turn. Any later events are ignored
                        // and queued messages are not sent.
                        viewModel.chatRepository.saveErrorReply(event.message, event.detail, viewModel.sessionId)
                        viewModel._sendStatus.value = ChatState.ERROR
                        return
                    }
                    else -> {} // ToolCallStarted and the remaining event store nothing
                }
            }

            if (viewModel._sendStatus.value != ChatState.ERROR) {
                viewModel._sendStatus.value = ChatState.IDLE
            }
            // This runs only after every event has been handled without an early return.
            viewModel.sendQueuedMessages()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Any failure after processing, including reading the bytes or the engine call, is
            // reported with the same retry message as a processing failure.
            viewModel._sendStatus.value = ChatState.ERROR
            viewModel.chatRepository.saveAssistantMessage(
                "Couldn't process that photo — please try again.",
                viewModel.sessionId,
            )
        }
    }
}
