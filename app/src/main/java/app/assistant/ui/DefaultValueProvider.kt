/*
 * Returns a lazily built default value chosen by an integer kind, as a () -> Any? factory. Kinds 3
 * and 5 build OkHttp clients with different timeouts. Kinds 6 to 9 and 11 return
 * markdown-rendering defaults, while kinds 0, 1, 2 and 4 return Unit. The file-level suppression
 * lifts Kotlin visibility checks, so internal members of the markdown library can be referenced.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.assistant.ui

import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.model.BulletHandler
import com.mikepenz.markdown.model.DefaultMarkdownAnnotator
import com.mikepenz.markdown.model.DefaultMarkdownAnnotatorConfig
import com.mikepenz.markdown.model.DefaultMarkdownExtendedSpans
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Yields the default for the slot chosen by kind. Ids 10 and above, except 11, throw, so
 * reading those slots without a provided value fails with the named message.
 */
class DefaultValueProvider(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> Unit
        1 -> Unit
        2 -> Unit
        3 -> {
            val builder = OkHttpClient.Builder()
            val timeunit = TimeUnit.SECONDS
            // callTimeout bounds the whole call, so connect, write and read together cannot exceed
            // 5 seconds.
            builder.callTimeout(5L, timeunit)
            builder.connectTimeout(5L, timeunit)
            builder.readTimeout(5L, timeunit)
            builder.build()
        }
        // DebugProbesImpl's weak-ref cleaner thread body; no public member runs it.
        4 -> Unit
        5 -> {
            val builder = OkHttpClient.Builder()
            val timeunit = TimeUnit.SECONDS
            // A read timeout of 0 means none, so a slowly streaming response is never cut off for
            // inactivity; only connecting is limited, to 30 seconds.
            builder.readTimeout(0L, timeunit)
            builder.connectTimeout(30L, timeunit)
            builder.build()
        }
        // Unordered bullets ignore every argument and always render the same dot.
        6 -> BulletHandler { _, _, _, _, _ -> "•" }
        7 -> DefaultMarkdownAnnotator(null, DefaultMarkdownAnnotatorConfig())
        8 -> DefaultMarkdownExtendedSpans(null)
        9 -> markdownComponents()
        10 -> throw IllegalStateException("No local MarkdownAnimations")
        // Ordered bullets number from listNumber plus the item index; listNumber 1 and index 2
        // give "3.".
        11 -> BulletHandler { _, _, index, listNumber, _ -> "${listNumber + index}." }
        12 -> throw IllegalStateException("CompositionLocal ReferenceLinkHandler not present")
        13 -> throw IllegalStateException("No local MarkdownColors")
        14 -> throw IllegalStateException("No local MarkdownTypography")
        15 -> throw IllegalStateException("No local Padding")
        16 -> throw IllegalStateException("No local MarkdownDimens")
        else -> throw IllegalStateException("No local ImageTransformer")
    }
}
