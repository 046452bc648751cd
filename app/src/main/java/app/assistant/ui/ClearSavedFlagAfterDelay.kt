package app.assistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the flag 1.5 s after it flips true.
 */
@Composable
internal fun ClearSavedFlagAfterDelay(label: String, visible: MutableState<Boolean>) {
    // Only a new label restarts this; a flag set afterwards under the same label is left true.
    LaunchedEffect(label) {
        if (visible.value) {
            delay(1500)
            visible.value = false
        }
    }
}
