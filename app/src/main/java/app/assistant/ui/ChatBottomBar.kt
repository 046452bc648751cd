package app.assistant.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import callback.DismissCallback
import app.erp.tools.UndoWindow
import app.speech.VoiceState

/**
 * Chat bottom panel with an optional typing indicator, an optional
 * undo banner and the voice input panel.
 */
class ChatBottomBar(
    private val viewModel: AssistantViewModel,
    private val draftState: State<String>,
    private val startListening: () -> Unit,
    private val onDismiss: DismissCallback,
    private val isLoading: State<Boolean>,
    private val undoWindowState: State<UndoWindow?>,
    private val voiceState: State<VoiceState>,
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
            // The banner shows only while undoWindowState holds a value, and undo goes through the
            // view model rather than startListening.
            undoWindowState.value?.let { undoWindow ->
                UndoBanner(
                    undoWindow = undoWindow,
                    onUndo = { viewModel.undoLastWrite() },
                )
            }
            // The listen lambda reads draftState when clicked, so it submits the current draft
            // rather than the one from this composition.
            VoiceInputPanel(
                text = draftState.value,
                onTextChange = ViewModelCallbacks(2, viewModel),
                onSubmit = { viewModel.submitMessage(draftState.value) },
                voiceState = voiceState.value,
                isEnabled = true,
                isBusy = isLoading.value,
                onStartVoice = startListening,
                onStopVoice = { onDismiss.dismiss() },
            )
        }
    }
}
