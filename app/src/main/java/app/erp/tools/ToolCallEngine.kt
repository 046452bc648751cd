/*
 * Runs one chat turn as an agent loop: it sends the system prompt plus the running history to the
 * chat API, executes any tool calls the model returns, and feeds their results back until the
 * model answers without tools. The caller's history list is mutated in place, gaining assistant
 * and tool messages. The user-facing results are returned as a list of AgentEvent, which always
 * ends with TurnDone. The tool set offered depends on the last user message and on guided-mode
 * state. Failures, the 90-second limit and a cap of 15 tool calls become ChatErrorMessage events
 * rather than exceptions.
 */
package app.erp.tools

import app.store.KeywordSanitizer
import app.assistant.ui.FrustrationDetector
import app.guided.GuidedModeActive
import app.guided.GuidedModeManager
import app.erp.tools.ToolUtils.containsAny
import app.remote.erp.AlteNexApi
import com.altenex.app.data.remote.model.LlmFunction
import com.altenex.app.data.remote.model.LlmMessage
import com.altenex.app.data.remote.model.LlmRequest
import com.altenex.app.data.remote.model.LlmResponse
import com.altenex.app.data.remote.model.LlmTool
import dagger.Lazy
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException
import retrofit2.Response
import timber.log.Timber
import java.util.Locale

class ToolCallEngine(
    private val apiLazy: Lazy<AlteNexApi>,
    private val executor: ToolExecutor,
    private val registry: ErpToolRegistry,
    private val sanitizer: KeywordSanitizer,
    private val guidedModeManager: GuidedModeManager,
    private val frustrationDetector: FrustrationDetector
) {

    /**
     * Events come in a fixed order: a ToolCallStarted and ToolCallResult pair for each executed
     * call, then either a SpokenReply or a ChatErrorMessage, and TurnDone last.
     */
    suspend fun handleTurn(
        systemPrompt: String,
        history: MutableList<LlmMessage>,
        modelTier: String?
    ): List<AgentEvent> {
        // No request is sent until the filter is ready; the TurnDone is returned here as on every
        // other path.
        if (!sanitizer.isReady()) {
            return listOf(
                ChatErrorMessage("Privacy filter is still loading — please try again in a moment.", null),
                TurnDone
            )
        }
        val events: MutableList<AgentEvent> = mutableListOf()
        var toolCallCount = 0
        var lastToolError: String? = null
        // Multi-part content (a photo turn) gives the text of its "text" parts; no user message at
        // all yields "", which matches no category keyword.
        val lastUserMessage = history.lastOrNull { it.role == "user" }?.content.let { c ->
            c as? String ?: (c as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("text") as? String }?.joinToString(" ") ?: ""
        }
        // Built once per turn, so every round of the loop below offers the same tool categories.
        val context = ToolFilterContext(
            isGuidedModeActive = guidedModeManager.state.value is GuidedModeActive,
            hasPhoto = lastUserMessage.contains("[Photo ID:"),
            lastUserMessage = lastUserMessage
        )

        try {
            // The limit covers the whole turn, including every API round and tool execution, not
            // each request separately.
            withTimeout(90_000L) {
                // Agent Loop
                while (true) {
                    // The system prompt is prepended fresh on every round and is never stored in
                    // history.
                    val messages: List<LlmMessage> = listOf(
                        LlmMessage(role = "system", content = systemPrompt)
                    ) + history

                    // Offer only the tool categories that the last user message calls for
                    val text = context.lastUserMessage.lowercase(Locale.ROOT)
                    val categories = mutableSetOf(ToolCategory.CORE)
                    // The text was lowercased above, so the keyword checks here are made against
                    // lowercase text.
                    if (context.isGuidedModeActive ||
                        text.containsAny("procedure", "guided", "step", "walkthrough", "station")
                    ) {
                        categories.add(ToolCategory.GUIDED_MODE)
                    }
                    if (context.hasPhoto) {
                        categories.add(ToolCategory.PHOTO)
                    }
                    if (text.containsAny("remind", "alarm", "notify me", "later", "schedule")) {
                        categories.add(ToolCategory.REMINDER)
                    }
                    if (text.containsAny("keyword", "codeword", "privacy", "secret word")) {
                        categories.add(ToolCategory.KEYWORD)
                    }
                    val filtered = registry.tools.filter {
                        // A tool with no category entry counts as CORE, and CORE is always in the
                        // set, so unmapped tools are always offered.
                        categories.contains(registry.categoryByToolName[it.name] ?: ToolCategory.CORE)
                    }
                    val llmTools = filtered.map {
                        LlmTool(function = LlmFunction(it.name, it.description, it.parameters))
                    }

                    val req = LlmRequest(
                        messages = messages,
                        tools = llmTools,
                        toolChoice = "auto",
                        stream = false
                    )

                    // Dagger's Lazy creates the API on the first get() and returns that same
                    // instance afterwards.
                    val response: Response<LlmResponse> = apiLazy.get().sendChat(req, modelTier)

                    if (!response.isSuccessful) {
                        val errorBody = response.errorBody()?.string() ?: "(no body)"
                        val code = response.code()
                        Timber.w("ToolCallEngine: LLM HTTP %d: %s", code, errorBody)
                        // If any tool failed earlier in this turn, the HTTP failure is reported as
                        // a failure to recover from that tool error instead of as a connection
                        // problem.
                        val errorMsg = lastToolError?.let { "The AI couldn't recover from a tool error: $it" }
                            ?: "Couldn't reach the AI (error $code) — please try again."
                        events.add(ChatErrorMessage(errorMsg, null))
                        // Leaves the whole agent loop, not just this round; the TurnDone below is
                        // still appended.
                        return@withTimeout // break inner logic
                    }

                    val llmResp = response.body()?.choices?.firstOrNull()?.message
                    if (llmResp == null) {
                        events.add(ChatErrorMessage("The AI didn't respond — please try again.", null))
                        return@withTimeout // break
                    }

                    // A null content from the model is treated as an empty string.
                    val content = llmResp.content ?: ""
                    val sanitizedContent = sanitizer.sanitize(content)
                    val cleanSanitized = FrustrationDetector.stripFrustrationMarker(sanitizedContent)

                    // An empty result is stored as null, so a message that only carries tool calls
                    // has no text content in history.
                    val actualContent = if (cleanSanitized.isNotEmpty()) cleanSanitized else null
                    history.add(
                        LlmMessage(role = "assistant", content = actualContent, toolCalls = llmResp.toolCalls)
                    )

                    val calls = llmResp.toolCalls
                    if (calls.isNullOrEmpty()) {
                        // Loop ends — final assistant reply
                        if (content.isNotBlank()) {
                            events.add(SpokenReply(sanitizer.restore(content)))
                        }
                        return@withTimeout // break inner logic
                    }

                    // Process tool calls
                    for (tc in calls) {
                        // The count runs across all rounds of the turn. For example, if the first
                        // round runs 10 calls and the second round asks for 6, the fifth call of
                        // the second round is the 15th, and the sixth call stops the turn.
                        if (toolCallCount >= 15) {
                            events.add(ChatErrorMessage("That required too many steps — try breaking your request into smaller parts.", null))
                            return@withTimeout
                        }

                        toolCallCount++
                        events.add(
                            ToolCallStarted(tc)
                        )

                        val toolResult = executor.execute(tc.function.name, tc.function.arguments)
                        // A call without an id is reported with an empty id.
                        events.add(ToolCallResult(tc.id ?: "", tc.function.name, toolResult))

                        // Only the most recent error is kept; a later success does not clear it.
                        if (toolResult is ErrorResult) {
                            lastToolError = toolResult.message
                        }

                        // This when has no else branch, so any new ToolResult subtype needs its
                        // own branch here. Of the four branches, only SuccessResult content is
                        // passed through the sanitizer before it reaches the model.
                        val contentString = when (toolResult) {
                            is SuccessResult -> sanitizer.sanitize(toolResult.content)
                            is ErrorResult -> "ERROR: ${toolResult.message}"
                            is CancelledResult -> "CANCELLED: user_declined_write"
                            is OfflineResult -> "QUEUED_OFFLINE: The write operation has been saved and will be retried automatically when the device reconnects. If this was a create operation, verify in ERPNext once reconnected to avoid duplicates."
                        }

                        // The toolCallId ties each result to the call the assistant message
                        // requested.
                        history.add(
                            LlmMessage(role = "tool", content = contentString, toolCallId = tc.id)
                        )
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must come before the generic Exception catch, because
            // TimeoutCancellationException is itself an Exception and would otherwise be caught
            // there.
            events.add(ChatErrorMessage("The AI took too long to respond — please try again.", null))
        } catch (e: HttpException) {
            val code = e.code()
            Timber.e(e, "ToolCallEngine: HTTP error %d", code)
            val userMsg = "Network error ($code) — check your connection and try again."
            // The raw detail is kept in the second field of the message, while the user sees only
            // the short text.
            val rawBody = "HTTP $code: ${e.message()}"
            events.add(ChatErrorMessage(userMsg, rawBody))
        } catch (e: Exception) {
            Timber.e(e, "ToolCallEngine: unexpected error")
            events.add(ChatErrorMessage("Something went wrong — please try again.", e.toString()))
        }
        // Added on every path that reaches here, including the early returns from the loop and
        // each caught exception.
        events.add(TurnDone)
        return events
    }

}
