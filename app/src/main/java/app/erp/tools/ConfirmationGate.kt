package app.erp.tools

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConfirmationGate {
    /**
     * Non-null only while submitWrite is suspended awaiting it.
     */
    private var pendingDeferred: CompletableDeferred<ConfirmDecision>? = null

    private val pendingWriteState = MutableStateFlow<ConfirmationRequest?>(null)
    val pendingWrite: StateFlow<ConfirmationRequest?> = pendingWriteState.asStateFlow()

    /** The undo window of the last confirmed write, null once it has closed. */
    private val undoWindowState = MutableStateFlow<UndoWindow?>(null)
    val undoWindow: StateFlow<UndoWindow?> = undoWindowState.asStateFlow()

    private val writeMutex = Mutex()

    // Publishes the request one at a time and suspends until a decision completes it.
    suspend fun submitWrite(request: ConfirmationRequest): ConfirmDecision {
        // The mutex queues concurrent callers, so pendingWrite shows at most one request at a
        // time.
        return writeMutex.withLock {
            val deferred = CompletableDeferred<ConfirmDecision>()
            pendingDeferred = deferred
            pendingWriteState.value = request
            try {
                deferred.await()
            } finally {
                pendingWriteState.value = null
                pendingDeferred = null
            }
        }
    }

    /** The user's answer to the request in [pendingWrite]; without one pending it does nothing. */
    fun resolve(decision: ConfirmDecision) {
        pendingDeferred?.complete(decision)
    }

    /** Opens the undo window of a confirmed write, or closes it with null. */
    fun setUndoWindow(undo: UndoWindow?) {
        undoWindowState.value = undo
    }
}
