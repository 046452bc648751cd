/*
 * Builds the text-entry row of a voice assistant: a text field that takes the spare width, beside
 * a column of pause, resume and send buttons. The caller owns every value. The text comes in as a
 * parameter, and edits go back only through onTextChange, so the field shows only what the caller
 * stores. Each control's enabled state combines a caller flag with voiceState. The field uses
 * fieldEnabled and the buttons use buttonsEnabled, so the caller can lock them separately. Both
 * the keyboard's Send action and the send button call the same onClick.
 */
package app.assistant.ui

import app.speech.VoiceState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * A text field beside a column of pause, resume and send buttons. Every control is disabled
 * outside IDLE, so input can't change while listening, processing or speaking.
 */
@Composable
internal fun VoiceInputContent(
    fieldEnabled: Boolean,
    voiceState: VoiceState,
    onClick: () -> Unit,
    text: String,
    onTextChange: (String) -> Unit,
    hint: String,
    buttonsEnabled: Boolean,
    onStopVoice: () -> Unit,
    onStartVoice: () -> Unit,
) {
    // Bottom alignment keeps the button column level with the field's lower edge as the field
    // grows.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // With weight(1f) the field gets whatever width the button column leaves. The 152 dp
        // minimum height gives several lines of room from the start. The IME Send action calls
        // onClick with no blank-text check of its own. Both placeholder colours are onSurface at
        // 35% alpha, so the hint looks the same whether or not the field has focus.
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.weight(1f).heightIn(min = 152.dp),
            enabled = fieldEnabled && voiceState == VoiceState.IDLE,
            placeholder = { Text(hint) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onClick() }),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedPlaceholderColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                    unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
                ),
        )
        // Bottom arrangement stacks the buttons from the lower edge, so extra height from a taller
        // field ends up above pause.
        Column(
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Pause and resume are enabled whatever the text holds.
            IconButton(
                onClick = onStopVoice,
                modifier = Modifier.size(48.dp),
                enabled = buttonsEnabled && voiceState == VoiceState.IDLE,
            ) {
                Icon(Icons.Filled.Pause, contentDescription = null)
            }
            // Resume uses the same enable rule as pause and differs only in calling onStartVoice.
            IconButton(
                onClick = onStartVoice,
                modifier = Modifier.size(48.dp),
                enabled = buttonsEnabled && voiceState == VoiceState.IDLE,
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null)
            }
            // Send also needs non-blank text, so whitespace-only input keeps it disabled.
            FilledIconButton(
                onClick = onClick,
                modifier = Modifier.size(56.dp),
                enabled = buttonsEnabled && !text.isBlank() && voiceState == VoiceState.IDLE,
            ) {
                // At 56 dp this button is larger than the two 48 dp buttons above it, and it is
                // the only one with a spoken description.
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
            }
        }
    }
}
