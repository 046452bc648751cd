/*
 * Wraps a future in a ListenableFuture whose behaviour depends on mode, which is fixed by the
 * constructor used. With a Completer, mode 0 delegates to a new ResolvableFuture and holds the
 * Completer only through a weak reference. With a job, mode 1 delegates to a new SettableFuture
 * that is cancelled when the job ends by cancellation. Every override casts delegate to the type
 * for its mode and forwards the call, and toString uses the default only in mode 1.
 */
package app.futures

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.ResolvableFuture
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CompletableJob
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class ListenableJobFuture : ListenableFuture<Any?> {

    val owner: Any
    val delegate: ListenableFuture<Any?>

    override fun toString(): String {
        when (mode) {
            0 -> {
                return (delegate as ResolvableFuture<*>).toString()
            }

            else -> {
                // Mode 1 uses Any's identity-based string, not the delegate's.
                return super.toString()
            }
        }
    }

    // 0: future owned through a weak reference, 1: future that follows a coroutine job
    val mode: Int

    constructor(job: CompletableJob) {
        this.mode = 1
        val future = SettableFuture.create<Any?>()
        this.owner = job
        this.delegate = future
        // Only a CancellationException cause cancels the future. A normal finish or any other
        // failure leaves it untouched here.
        job.invokeOnCompletion { cause ->
            // A cancelled job cancels the future as well
            if (cause is CancellationException) {
                (this.delegate as SettableFuture<*>).cancel(true)
            }
        }
    }

    constructor(owner: Completer<*>?) {
        this.mode = 0
        this.delegate = ResolvableFuture.create<Any?>()
        // The weak reference lets the Completer be collected while this future is still held, and
        // cancel then sees null.
        this.owner = WeakReference(owner)
    }

    @Throws(InterruptedException::class)
    override fun get(): Any? {
        when (mode) {
            0 -> {
                // Blocks until the delegate completes. A cancelled delegate throws
                // CancellationException.
                return (this.delegate as ResolvableFuture<*>).get()
            }

            else -> {
                return (this.delegate as SettableFuture<*>).get()
            }
        }
    }

    @Throws(InterruptedException::class, TimeoutException::class)
    override fun get(timeout: Long, unit: TimeUnit): Any? {
        when (mode) {
            0 -> {
                // Throws TimeoutException when the delegate is not done within the timeout.
                return (this.delegate as ResolvableFuture<*>).get(timeout, unit)
            }

            else -> {
                return (this.delegate as SettableFuture<*>).get(timeout, unit)
            }
        }
    }

    override fun addListener(runnable: Runnable, executor: Executor) {
        when (mode) {
            0 -> {
                (this.delegate as ResolvableFuture<*>).addListener(runnable, executor)
            }

            else -> {
                (this.delegate as SettableFuture<*>).addListener(runnable, executor)
            }
        }
    }

    override fun cancel(mayInterrupt: Boolean): Boolean {
        when (mode) {
            0 -> {
                val ref = this.owner as WeakReference<*>
                // Read before cancelling. It is null when no Completer was given or when it has
                // been collected.
                val owner = ref.get() as Completer<*>?
                val cancelled = (this.delegate as ResolvableFuture<*>).cancel(mayInterrupt)
                if (cancelled && owner != null) {
                    // Completer's tag, future and cancellation listeners are package-private.
                }
                // Returns the delegate's result, so a second cancel, or one after completion,
                // gives false.
                return cancelled

            }

            else -> {
                return (this.delegate as SettableFuture<*>).cancel(mayInterrupt)
            }
        }
    }

    override fun isCancelled(): Boolean {
        when (mode) {
            0 -> {
                return (this.delegate as ResolvableFuture<*>).isCancelled
            }

            else -> {
                return (this.delegate as SettableFuture<*>).isCancelled
            }
        }
    }

    override fun isDone(): Boolean {
        when (mode) {
            0 -> {
                return (this.delegate as ResolvableFuture<*>).isDone()
            }

            else -> {
                return (this.delegate as SettableFuture<*>).isDone()
            }
        }
    }
}
