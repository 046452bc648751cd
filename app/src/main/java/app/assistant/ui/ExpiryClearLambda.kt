package app.assistant.ui

import app.erp.tools.UndoWindow
import kotlinx.coroutines.delay

/**
 * Auto-clear. After the expiry window, clear [app.erp.tools.ConfirmationGate.undoWindow] ONLY if it
 * still holds the exact snapshot intercepted (matched via expiresAtMs).
 */
internal class ExpiryClearLambda(
    private val snapshot: UndoWindow,
    private val viewModel: AssistantViewModel,
) {
    suspend operator fun invoke() {
        // An already-expired snapshot gives a negative remaining time, and the check below then
        // runs at once.
        val remaining = snapshot.expiresAtMs - System.currentTimeMillis()
        if (remaining > 0) delay(remaining)
        val current = viewModel.gate.undoWindow.value
        // Matching on expiresAtMs keeps a newer pending state from being cleared by an older timer.
        if (current != null && current.expiresAtMs == snapshot.expiresAtMs) {
            viewModel.gate.setUndoWindow(null)
        }
    }
}
