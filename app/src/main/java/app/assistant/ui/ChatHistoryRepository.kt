/*
 * Stores chat turns through the message DAO and reads them back in two forms: a display flow for
 * the UI, and a trimmed, sanitized list of LLM messages for the next model request. Each save
 * method builds a ChatMessageEntity with a fresh random UUID and inserts it. User and assistant
 * text goes through the keyword sanitizer when saved and is kept next to the original in
 * sanitizedContent, while tool output is stored as is. Error replies also put their detail in an
 * in-memory map under the row's id, and observeDisplayMessages joins it back in.
 */
package app.assistant.ui

import app.store.KeywordSanitizer
import com.altenex.app.data.local.dao.ChatMessageDao
import com.altenex.app.data.local.dao.FeedbackDao
import com.altenex.app.data.local.entity.ChatMessageEntity
import com.altenex.app.data.remote.model.LlmMessage
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Apart from errorDetails, no chat state is held here; both reading paths query the DAO afresh.
 */
class ChatHistoryRepository(
    private val dao: ChatMessageDao,
    val feedbackDao: FeedbackDao,
    private val sanitizer: KeywordSanitizer,
) {
    /**
     * Error details live only in memory, keyed by the same id as the assistant row inserted with
     * them.
     */
    val errorDetails = ConcurrentHashMap<String, String>()

    /**
     * The chat as shown, oldest first: assistant rows carry their thumbs feedback, an error reply its
     * in-memory detail. Roles other than user and assistant all map to TOOL.
     */
    fun observeDisplayMessages(): Flow<List<ChatMessage>> = dao.observeAll().map { entities ->
        entities.map { entity ->
            ChatMessage(
                id = entity.id,
                role = when (entity.role) {
                    "user" -> MessageRole.USER
                    "assistant" -> MessageRole.ASSISTANT
                    else -> MessageRole.TOOL
                },
                text = entity.content,
                toolName = entity.toolName,
                isConfirmedWrite = entity.isConfirmedWrite,
                timestamp = entity.timestamp,
                imageUri = entity.imageUri,
                feedback = if (entity.role == "assistant") feedbackDao.getFeedback(entity.id) else null,
                errorDetail = errorDetails[entity.id],
            )
        }
    }

    /**
     * Model history prefers sanitizedContent. Assistant rows without it are sanitized on the fly,
     * whereas user rows fall back to raw content unchanged. Rows with any other role give null and
     * are skipped by the caller.
     */
    private fun toLlmMessage(entity: ChatMessageEntity): LlmMessage? = when (entity.role) {
        "user" -> LlmMessage("user", entity.sanitizedContent ?: entity.content)
        "assistant" -> LlmMessage("assistant", entity.sanitizedContent ?: sanitizer.sanitize(entity.content))
        "tool" -> LlmMessage("tool", entity.content)
        else -> null
    }

    /**
     * Token estimation needs plain text. A String content is used as is, a list contributes only
     * the "text" entries of its map parts joined by spaces, and anything else counts as empty.
     */
    private fun extractText(msg: LlmMessage): String = when (val c = msg.content) {
        is String -> c
        is List<*> -> c.filterIsInstance<Map<*, *>>().mapNotNull { it["text"] as? String }.joinToString(" ")
        else -> ""
    }

    // The last four messages are always kept; older ones are prepended newest-first
    // until the message limit or the estimated token budget (3.5 chars per token) is reached.
    private suspend fun buildContextMessages(
        sessionId: String,
        maxTokens: Int,
        maxMessages: Int,
    ): MutableList<LlmMessage> {
        val all = dao.getBySession(sessionId)
        if (all.isEmpty()) return mutableListOf()

        val result = mutableListOf<LlmMessage>()
        var used = 0

        // With fewer than four rows, all of them are fresh and the old list is empty. Fresh
        // messages are never capped and are added even if they alone exceed maxTokens. Their
        // estimate still counts toward used, so a large recent message can leave no room for older
        // ones.
        val freshCount = minOf(4, all.size)
        for (entity in all.takeLast(freshCount)) {
            val msg = toLlmMessage(entity) ?: continue
            result.add(msg)
            // Estimate is ceil(length / 3.5): a 10-char message counts as ceil(2.857) = 3 tokens,
            // and empty text counts 0.
            used += extractText(msg).length.let { if (it == 0) 0 else ceil(it / 3.5).toInt() }
        }

        val old = all.dropLast(freshCount)
        // Older rows are walked newest first and inserted at index 0, so result stays in
        // chronological order.
        for (entity in old.asReversed()) {
            // maxMessages also counts the fresh messages, so with the default of 20 at most 16
            // older ones can join.
            if (result.size >= maxMessages) break
            val msg = toLlmMessage(entity) ?: continue
            val rawText = extractText(msg)
            val capped = when {
                // Only older tool outputs are capped. A 1,200-char result keeps its first 500
                // chars plus a note stating 1200 chars total, and the estimate is taken on that
                // capped text.
                msg.role == "tool" && rawText.length > 500 ->
                    rawText.take(500) + "\n[truncated — ${rawText.length} chars total]"
                else -> rawText
            }
            val estimatedTokens = if (capped.isNotEmpty())
                ceil(capped.length / 3.5).toInt()
            else
                0
            // The first older message that does not fit ends the walk, so nothing older is added
            // even if it would be smaller.
            if (used + estimatedTokens > maxTokens) break
            used += estimatedTokens
            // capped is the same String object only when nothing was truncated, so the original
            // message is reused; a truncated one becomes a new message carrying the capped text.
            val finalMsg = if (capped === rawText) msg else LlmMessage(msg.role, capped)
            result.add(0, finalMsg)
        }

        return result
    }

    /**
     * Budget of 12,000 estimated tokens, roughly 42,000 characters at 3.5 per token, and 20
     * messages.
     */
    suspend fun loadContextMessages(sessionId: String): MutableList<LlmMessage> =
        buildContextMessages(sessionId, 12_000, 20)

    suspend fun saveUserMessage(content: String, sessionId: String): ChatMessageEntity {
        val sanitized = sanitizer.sanitize(content)
        val entry = ChatMessageEntity(
            id = UUID.randomUUID().toString(),
            sessionId = sessionId,
            role = "user",
            content = content,
            sanitizedContent = sanitized,
            toolCallId = null,
            toolName = null,
        )
        dao.insert(entry)
        // The returned entity lets the caller use the generated id.
        return entry
    }

    suspend fun saveAssistantMessage(content: String, sessionId: String) {
        val sanitized = sanitizer.sanitize(content)
        val entry = ChatMessageEntity(
            id = UUID.randomUUID().toString(),
            sessionId = sessionId,
            role = "assistant",
            content = content,
            sanitizedContent = sanitized,
            toolCallId = null,
            toolName = null,
        )
        dao.insert(entry)
    }

    /**
     * The id is generated first so the error detail and the inserted row share it.
     */
    suspend fun saveErrorReply(content: String, errorDetail: String?, sessionId: String) {
        val msgId = UUID.randomUUID().toString()

        if (errorDetail != null) {
            // The detail is stored before the insert, so the display flow that emits the new row
            // already finds it. A null detail leaves no entry, and nothing in this class removes
            // entries.
            errorDetails[msgId] = errorDetail
        }

        val sanitized = sanitizer.sanitize(content)
        val entry = ChatMessageEntity(
            id = msgId,
            sessionId = sessionId,
            role = "assistant",
            content = content,
            sanitizedContent = sanitized,
            toolCallId = null,
            toolName = null,
        )
        dao.insert(entry)
    }

    suspend fun savePhotoMessage(photoId: String, aiContext: String, imageUri: String, sessionId: String): ChatMessageEntity {
        // With an empty aiContext, trim drops the trailing space. The imageUri (the photo's URI)
        // goes to imageUri, not to the message text, so the user bubble shows the photo.
        val content = "[Photo ID: $photoId] $aiContext".trim()
        // Only aiContext goes through the sanitizer, so the photo id tag reaches the model
        // unaltered; trim again drops the space when aiContext is empty.
        val sanitized = "[Photo ID: $photoId] ${sanitizer.sanitize(aiContext)}".trim()
        val entry = ChatMessageEntity(
            id = UUID.randomUUID().toString(),
            sessionId = sessionId,
            role = "user",
            content = content,
            sanitizedContent = sanitized,
            toolCallId = null,
            toolName = null,
            imageUri = imageUri,
        )
        dao.insert(entry)
        return entry
    }

    /** A canned assistant reply that no turn produced (the thank-you message). */
    suspend fun saveWelcomeMessage(content: String, sessionId: String) = saveAssistantMessage(content, sessionId)

    suspend fun saveToolMessage(toolName: String, toolCallId: String, content: String, sessionId: String) {
        val entry = ChatMessageEntity(
            id = UUID.randomUUID().toString(),
            sessionId = sessionId,
            role = "tool",
            content = content,
            sanitizedContent = null,
            toolCallId = toolCallId,
            toolName = toolName,
        )
        dao.insert(entry)
    }
}
