/*
 * Wraps one target object and an integer kind as a single-argument function, so varied callbacks
 * share one class. Each call casts the target, the argument or both to the types its kind expects,
 * and a mismatched pair throws ClassCastException, except under kind 3.
 */
package app.assistant.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.toSize
import com.mikepenz.markdown.model.MarkdownImageState
import kotlin.reflect.KTypeProjection
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

/** Single-argument callback whose behaviour is selected by [kind]. */
internal class CallbackAdapter(
    private val target: Any,
    private val kind: Int,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? =
        when (kind) {
            0 -> (target as () -> Unit)()
            1 -> (value as KTypeProjection).toString()
            // Yields false when the future had already completed.
            2 -> (target as CompletableFuture<*>).completeExceptionally(value as Throwable)
            // Any throwable from the call, a failed cast included, is caught and turned into null.
            3 -> runCatching { (target as (Throwable) -> Throwable?)(value as Throwable) }.getOrNull()
            4 -> {
                (target as MutableState<Boolean>).value = value as Boolean
                Unit
            }
            // The executor is shut down only once the effect is disposed, and the dispose result
            // is what this call returns.
            5 -> (value as DisposableEffectScope).onDispose { (target as ExecutorService).shutdown() }
            else -> {
                // Stores the converted size of the parent coordinates, if there is a parent.
                val parent = (value as LayoutCoordinates).parentLayoutCoordinates
                if (parent != null) {
                    (target as MarkdownImageState).updateContainerSize(parent.size.toSize())
                }
                Unit
            }
        }
}
