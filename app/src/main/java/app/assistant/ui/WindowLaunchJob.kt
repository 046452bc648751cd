/*
 * If a window is set, opens it in a new coroutine on the view model scope, so run returns before
 * the opening finishes.
 */
package app.assistant.ui

import app.dispatch.WindowInfo
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class WindowLaunchJob(
    private val windowState: MutableState<WindowInfo?>,
    private val viewModel: AssistantViewModel,
) {
    suspend fun run() {
        windowState.value?.let { viewModel.viewModelScope.launch { viewModel.openWindow(it) } }
    }
}
