@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.assistant.ui

import kotlinx.coroutines.debug.internal.DebugProbesImpl
import java.util.concurrent.TimeUnit

/**
 * Yields the default for the slot chosen by type_id. Ids 10 and above, except 11, throw, so
 * reading those slots without a provided value fails with the named message.
 */
class DefaultValueProvider(private val type_id: Int) : () -> Any? {
    override fun invoke(): Any? = when (type_id) {
        0 -> Unit
        1 -> Unit
        2 -> Unit
        // Applies three 5-second durations to the builder before building.
        3 -> {
            val builder = I4.C_2()
            val timeunit = TimeUnit.SECONDS
            builder.w = J4.c_2.b(5L, timeunit)
            builder.a(5L, timeunit)
            builder.b(5L, timeunit)
            I4.D_2(builder)
        }
        4 -> DebugProbesImpl.a()
        // Applies a zero duration and a 30-second one.
        5 -> {
            val builder = I4.C_2()
            val timeunit = TimeUnit.SECONDS
            builder.b(0L, timeunit)
            builder.a(30L, timeunit)
            I4.D_2(builder)
        }
        6 -> v4.a_2(0)
        7 -> A4.b_2(null)
        8 -> A4.e_2(null)
        9 -> v1.l_2.g()
        10 -> throw IllegalStateException("No local MarkdownAnimations")
        11 -> v4.a_2(1)
        12 -> throw IllegalStateException("CompositionLocal ReferenceLinkHandler not present")
        13 -> throw IllegalStateException("No local MarkdownColors")
        14 -> throw IllegalStateException("No local MarkdownTypography")
        15 -> throw IllegalStateException("No local Padding")
        16 -> throw IllegalStateException("No local MarkdownDimens")
        else -> throw IllegalStateException("No local ImageTransformer")
    }
}
