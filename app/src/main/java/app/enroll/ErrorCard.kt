/*
 * Draws the inside of the error card: a warning icon followed by the state's message in a padded
 * row. The surrounding Card and its error container colour are provided by the caller in
 * EnrollStateContent.
 */
package app.enroll

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ErrorCard(state: ErrorState) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(12.dp))
        // The message uses onErrorContainer so that it contrasts with the container colour the
        // caller sets.
        Text(state.message, color = MaterialTheme.colorScheme.onErrorContainer)
    }
}
