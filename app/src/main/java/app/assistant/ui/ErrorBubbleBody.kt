package app.assistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Error card that always shows a warning icon and the message. When showDetails is true it adds a
 * toggle that reveals errorDetail and a copy button. The caller owns expanded, so the caller
 * decides whether the card starts open.
 */
@Composable
fun ErrorBubbleBody(showDetails: Boolean, message: ChatMessage, clipboard: ClipboardManager, expanded: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Warning, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onErrorContainer)
            Text(message.text, color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 16.sp, modifier = Modifier.weight(1f))
        }
        if (showDetails) {
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The toggle writes to the same state object that ExpandToggleContent reads, so
                // the icon and label follow expanded.
                val click = remember { { expanded.value = !expanded.value } }
                TextButton(onClick = click, contentPadding = PaddingValues(0.dp)) {
                    // Index 0 selects the row layout, which needs the RowScope that TextButton's
                    // content lambda supplies as this.
                    ExpandToggleContent(expanded, 0)(this, currentComposer, 0)
                }
                if (expanded.value) {
                    // Keyed on clipboard and message, so the button always copies the current
                    // message's detail. A null detail copies an empty string.
                    val copy = remember(clipboard, message) { { clipboard.setText(AnnotatedString(message.errorDetail.orEmpty())) } }
                    IconButton(onClick = copy, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.ContentCopy, "Copy error details")
                    }
                }
            }
            if (expanded.value) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f)
                ) {
                    // Index 0 reads message.errorDetail with !!, so it must be non-null whenever this
                    // panel is expanded.
                    MessageBody(message, 0)(currentComposer, 0)
                }
            }
        }
    }
}
