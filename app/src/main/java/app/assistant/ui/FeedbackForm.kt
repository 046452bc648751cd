package app.assistant.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import callback.DismissCallback
import app.erp.tools.UndoWindow
import app.speech.VoiceState

/**
 * Feedback entry panel with an optional typing indicator, an optional
 * error banner and the voice input panel.
 */
class FeedbackForm(
    private val viewModel: AssistantViewModel,
    private val titleState: State<String>,
    private val onSubmit: () -> Unit,
    private val onDismiss: DismissCallback,
    private val isLoading: State<Boolean>,
    private val errorState: State<UndoWindow?>,
    private val snackbarState: State<VoiceState>,
) {
    /**
     * Every State is read during composition, so a change to any one of them recomposes the whole
     * panel.
     */
    @Composable
    operator fun invoke() {
        Column {
            if (isLoading.value) {
                TypingIndicator()
            }
            // The banner shows only while errorState holds a value, and retry goes through the
            // view model rather than onSubmit.
            errorState.value?.let { error ->
                ErrorBanner(
                    info = error,
                    onUndo = { viewModel.retry() },
                )
            }
            // The listen lambda reads titleState when clicked, so it submits the current title
            // rather than the one from this composition.
            VoiceInputPanel(
                text = titleState.value,
                onTextChange = ViewModelCallbacks(2, viewModel),
                onSubmit = { viewModel.submitMessage(titleState.value) },
                voiceState = snackbarState.value,
                isEnabled = true,
                isBusy = isLoading.value,
                onStartVoice = onSubmit,
                onStopVoice = { onDismiss.dismiss() },
            )
        }
    }
}
