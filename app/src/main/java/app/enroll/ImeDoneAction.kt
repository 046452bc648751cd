/*
 * Builds the IME Done handler. It always clears focus, and it starts enrollment only if canSubmit
 * was true when the lambda was built, because the flag is captured rather than read again.
 */
package app.enroll

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

internal fun onDoneAction(
    focusManager: FocusManager,
    canSubmit: Boolean,
    viewModel: EnrollViewModel,
): KeyboardActionScope.() -> Unit = {
    focusManager.clearFocus()
    if (canSubmit) {
        viewModel.connect()
    }
}
