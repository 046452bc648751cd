package app.assistant.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection
import kotlinx.coroutines.future.FutureKt
import kotlinx.coroutines.internal.ExceptionsConstructorKt
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService

/** Single-argument callback whose behaviour is selected by [kind]. */
internal class CallbackAdapter(
    private val target: Any,
    private val kind: Int,
) : (Any?) -> Any? {
    /**
     * Each kind fixes the types of target and value; a mismatched pair fails with
     * ClassCastException when invoked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? =
        when (kind) {
            0 -> (target as () -> Unit)()
            1 -> TypeReference.a(target as TypeReference, value as KTypeProjection)
            2 -> FutureKt.a(target as CompletableFuture<*>, value as Throwable)
            3 -> ExceptionsConstructorKt.b(target as (Throwable) -> Throwable?, value as Throwable)
            // Returns Unit so this branch yields a value like the others.
            4 -> {
                (target as MutableState<Boolean>).value = value as Boolean
                Unit
            }
            // Shuts the executor down when the effect leaves composition or restarts.
            5 -> (value as DisposableEffectScope).onDispose { (target as ExecutorService).shutdown() }
            else -> {
                // Stores the converted size of the parent coordinates, if there is a parent.
                val parent = (value as Z0.u_2).i()
                if (parent != null) {
                    (target as A4.i).b.value = J0.f_2(v4.e_2.j(parent.K()))
                }
                Unit
            }
        }
}
