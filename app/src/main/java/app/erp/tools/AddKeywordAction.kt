/*
 * Builds a new keyword row from the tool input and inserts it through the registry's keyword DAO.
 * It answers with a JSON echo of the trimmed words, or with an error message if anything throws.
 */
package app.erp.tools

import com.altenex.app.data.local.entity.KeywordEntryEntity
import java.util.UUID

class AddKeywordAction(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        return try {
            val realWord = ToolUtils.stringArg("realWord", input).trim()
            val codeword = ToolUtils.stringArg("codeword", input).trim()
            val category = ToolUtils.stringArg("category", input)
            // A fresh random UUID is generated on every call, so the id never comes from the
            // input.
            val entity = KeywordEntryEntity(
                id = UUID.randomUUID().toString(),
                realWord = realWord,
                codeword = codeword,
                category = category,
                isActive = true,
                serverVersion = -1L,
                createdAt = System.currentTimeMillis(),
                syncedAt = 0L
            )
            registry.keywordEntryDao.insert(entity)
            SuccessResult(registry.mapAdapter.toJson(
                mapOf("added" to true, "realWord" to realWord, "codeword" to codeword)
            ))
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops. Every other failure becomes
            // an ErrorResult, which uses the exception class name when the exception has no
            // message.
            if (e is kotlinx.coroutines.CancellationException) throw e
            ErrorResult("Failed to add keyword: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
