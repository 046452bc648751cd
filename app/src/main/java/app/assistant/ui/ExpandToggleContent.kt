/*
 * Supplies the contents of two expand/collapse toggles, chosen by index and driven by a
 * MutableState<Boolean> that the caller owns. Index 0 fills a TextButton's row: ErrorBubbleBody
 * passes its expanded state and the button's RowScope. Any other index draws a clickable header
 * row that flips the state itself. Both read expandedState.value, so changing it from anywhere
 * recomposes the icon and the text here.
 */
package app.assistant.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own. expandedState belongs to the caller, and index is fixed for the life
 * of the object.
 */
class ExpandToggleContent(
    private val expandedState: MutableState<Boolean>,
    private val index: Int
) {
    @Composable
    operator fun invoke(scope: Any, composer: androidx.compose.runtime.Composer?, changed: Int) {
        // composer and changed are never read, and only index picks the branch. The scope must
        // match it: a non-RowScope with index 0, or a non-ColumnScope with any other index, throws
        // ClassCastException.
        when (index) {
            0 -> TextButtonContent(scope as RowScope)
            else -> CardContent(scope as ColumnScope)
        }
    }

    @Composable
    private fun TextButtonContent(scope: RowScope) {
        // The icon has no description because the text beside it carries the meaning. Both use
        // onErrorContainer at 70% alpha to sit on the error card in ErrorBubbleBody.
        Icon(
            if (expandedState.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.7f)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            if (expandedState.value) "Hide details" else "Show details",
            color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.7f),
            fontSize = 12.sp
        )
    }

    @Composable
    private fun CardContent(scope: ColumnScope) {
        Column {
            // Remembered with no keys, so the lambda stays bound to the instance and state from
            // the first composition at this position.
            val toggle = remember { { expandedState.value = !expandedState.value } }
            // The whole row is the click target. clickable comes before padding, so the 12 dp
            // padding falls inside the touchable area.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable(onClick = toggle).padding(12.dp)) {
                Text("How to get your API key", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Unlike the index-0 icon, this one carries a content description that follows the
                // state, because the header text does not say whether the section is open.
                Icon(
                    if (expandedState.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    if (expandedState.value) "Collapse" else "Expand",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            AnimatedVisibility(visible = expandedState.value) {
            }
        }
    }
}
