@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package app.update

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation class that wraps a suspend function's state.
 */
class UpdateCheckContinuation(
    val worker: UpdateCheckWorker,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {

    var activeWorker: UpdateCheckWorker? = null
    var result: Any? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stores the resume result on this object so doWork can read it when it is called again
        // with this continuation.
        this.result = result
        // Sets the sign bit while the state number stays in the low bits.
        this.label = this.label or Integer.MIN_VALUE
        // Resumes the worker's suspend function with this continuation.
        return (worker::doWork as (Continuation<Any?>) -> Any?)(this)
    }
}
