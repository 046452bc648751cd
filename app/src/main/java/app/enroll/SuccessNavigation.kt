/*
 * Builds a coroutine block that calls onEnrolled only if state holds SuccessState when the block
 * runs. It reads the value once and does not wait for later changes.
 */
package app.enroll

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal fun navigateOnSuccess(
    onEnrolled: () -> Unit,
    state: State<EnrollState>,
): suspend CoroutineScope.() -> Unit = {
    if (state.value is SuccessState) {
        onEnrolled()
    }
}
