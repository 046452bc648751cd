package app.store

import android.content.SharedPreferences
import com.altenex.app.data.local.dao.KeywordEntryDao
import com.altenex.app.data.local.entity.KeywordEntryEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The privacy filter: the ERP's keywords (real words) are replaced by their code words before any text
 * leaves the device (LLM turns, remote logs), and the code words are restored in the replies shown or spoken.
 * Ready once the keyword table has been read.
 */
class KeywordSanitizer(
    dao: KeywordEntryDao,
    private val prefs: SharedPreferences,
    scope: CoroutineScope,
) {
    @Volatile
    private var entries: List<KeywordEntryEntity> = emptyList()
    private val ready = MutableStateFlow(false)
    val sanitizerStatus: StateFlow<Boolean> = ready

    init {
        scope.launch {
            dao.observeActiveEntries().collect { list ->
                entries = list.sortedByDescending { it.realWord.length }
                ready.value = true
            }
        }
    }

    fun isReady(): Boolean = ready.value

    fun sanitize(text: String?): String =
        entries.fold(text.orEmpty()) { acc, e -> acc.replace(word(e.realWord), e.codeword) }

    fun restore(text: String): String =
        entries.fold(text) { acc, e -> acc.replace(word(e.codeword), e.realWord) }

    private fun word(w: String) = Regex("\\b" + Regex.escape(w) + "\\b", RegexOption.IGNORE_CASE)
}
