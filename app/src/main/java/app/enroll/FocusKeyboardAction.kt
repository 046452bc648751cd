/*
 * Builds a keyboard action handler that moves focus from the current field down to the next
 * focusable one.
 */
package app.enroll

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager

internal fun moveFocusDown(focusManager: FocusManager): KeyboardActionScope.() -> Unit = {
    focusManager.moveFocus(FocusDirection.Down)
}
