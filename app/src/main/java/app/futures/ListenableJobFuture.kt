package app.futures

import kotlinx.coroutines.CompletableJob
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Wraps one of two delegates chosen by mode, and every call casts the delegate to the type that
 * mode set up.
 */
class ListenableJobFuture : B3.a_2 {

    val owner: Any
    val delegate: B3.a_2

    override fun toString(): String {
        when (mode) {
            0 -> {
                return (delegate as ErrorStateHandler).toString()
            }

            else -> {
                return super.toString()
            }
        }
    }

    // 0: future owned through a weak reference, 1: future that follows a coroutine job
    val mode: Int

    constructor(job: CompletableJob) {
        this.mode = 1
        val future = H2.j_2()
        this.owner = job
        this.delegate = future
        // The delegate is assigned above first because invokeOnCompletion runs the handler at once
        // if the job has already finished. Normal completion or any other failure leaves the
        // future as it is.
        job.invokeOnCompletion { cause ->
            // A cancelled job cancels the future as well
            if (cause is CancellationException) {
                (this.delegate as H2.j_2).cancel(true)
            }
        }
    }

    constructor(owner: FutureOwnerRef?) {
        this.mode = 0
        this.delegate = ErrorStateHandler(this)
        // The owner is held weakly so the future does not keep it alive. A null owner gives a
        // reference whose get() is null.
        this.owner = WeakReference(owner)
    }

    @Throws(InterruptedException::class)
    override fun get(): Any? {
        when (mode) {
            0 -> {
                return (this.delegate as ErrorStateHandler).get()
            }

            else -> {
                return (this.delegate as H2.j_2).get()
            }
        }
    }

    @Throws(InterruptedException::class, TimeoutException::class)
    override fun get(timeout: Long, unit: TimeUnit): Any? {
        when (mode) {
            0 -> {
                return (this.delegate as ErrorStateHandler).get(timeout, unit)
            }

            else -> {
                return (this.delegate as H2.j_2).get(timeout, unit)
            }
        }
    }

    override fun a(runnable: Runnable, executor: Executor) {
        when (mode) {
            0 -> {
                (this.delegate as ErrorStateHandler).a(runnable, executor)
            }

            else -> {
                (this.delegate as H2.j_2).a(runnable, executor)
            }
        }
    }

    override fun cancel(mayInterrupt: Boolean): Boolean {
        when (mode) {
            0 -> {
                val ref = this.owner as WeakReference<*>
                // The owner is read into a local before cancelling so it stays reachable until its
                // fields are cleared.
                val owner = ref.get() as FutureOwnerRef?
                val cancelled = (this.delegate as ErrorStateHandler).cancel(mayInterrupt)
                // Owner fields are reset only when this call actually cancelled and the owner was
                // still reachable.
                if (cancelled && owner != null) {
                    owner.tag = null
                    owner.future = null
                    owner.cancellationFuture.i(null)
                }
                return cancelled

            }

            else -> {
                return (this.delegate as H2.j_2).cancel(mayInterrupt)
            }
        }
    }

    override fun isCancelled(): Boolean {
        when (mode) {
            0 -> {
                return (this.delegate as ErrorStateHandler).value is CancelledState
            }

            else -> {
                return (this.delegate as H2.j_2).c is H2.a_2
            }
        }
    }

    override fun isDone(): Boolean {
        when (mode) {
            0 -> {
                return (this.delegate as ErrorStateHandler).isDone()
            }

            else -> {
                return (this.delegate as H2.j_2).isDone()
            }
        }
    }
}
