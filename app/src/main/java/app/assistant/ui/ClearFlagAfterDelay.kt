package app.assistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears a one-shot flag 1.5 s after it flips true.
 */
@Composable
internal fun ClearFlagAfterDelay(label: String, visible: MutableState<Boolean>) {
    // Runs again when the label or the flag changes, so a flag set later is cleared too.
    LaunchedEffect(label, visible.value) {
        if (visible.value) {
            delay(1500)
            visible.value = false
        }
    }
}
