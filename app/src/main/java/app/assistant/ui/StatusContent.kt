/*
 * Draws a 36 dp mic icon whose spoken description follows the voice state. It also draws a
 * full-width row that reports a saved document and offers an UNDO button, which runs the given
 * callback.
 */
package app.assistant.ui

import app.erp.tools.UndoWindow
import app.speech.VoiceState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MicIcon(
    voiceState: VoiceState,
    icon: ImageVector,
) {
    // Any state not listed gets the idle prompt.
    val description =
        when (voiceState) {
            VoiceState.IDLE -> "Push to talk"
            VoiceState.LISTENING -> "Release to send"
            VoiceState.PROCESSING -> "Processing"
            VoiceState.SPEAKING -> "Tap to interrupt"
            else -> "Push to talk"
        }
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier.size(36.dp),
    )
}

@Composable
internal fun UndoStatus(undoWindow: UndoWindow, onClick: () -> Unit) {
    val text =
        buildString {
            append("Saved ").append(undoWindow.docType)
            // The name is added only when present: docType "Invoice" with name "INV-1" gives
            // "Saved Invoice · INV-1", and with no name the text is just "Saved Invoice".
            undoWindow.docName?.let { append(" · $it") }
        }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight lets the message take the remaining width, pushing UNDO to the end.
        Text(text, modifier = Modifier.weight(1f), color = Color.Gray, fontSize = 14.sp)
        // The minimum height keeps the tap target at least 56 dp tall, even though the label text
        // is small.
        TextButton(
            onClick = onClick,
            modifier = Modifier.heightIn(min = 56.dp),
        ) {
            Text("UNDO")
        }
    }
}
