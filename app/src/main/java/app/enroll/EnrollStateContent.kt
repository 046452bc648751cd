/*
 * Renders the body for the current EnrollState inside an AnimatedContent transition: a spinner
 * while enrolling, an error card, a green success card, or a placeholder. The branch is chosen by
 * type checks, so any state other than the three matched here falls through to the placeholder.
 */
package app.enroll

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val ENROLL_STATE_CONTENT: @Composable AnimatedContentScope.(EnrollState) -> Unit = { state ->
    if (state is EnrollingState) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(8.dp))
            Text("Enrolling device…", color = MaterialTheme.colorScheme.onSurface)
        }
    } else {
        if (state is ErrorState) {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
            ) {
                // The error text and icon come from ErrorCard; this Card only supplies the error
                // container colour.
                ErrorCard(state)
            }
        } else {
            if (state is SuccessState) {
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1B5E20)),
                    content = ENROLLED_CARD,
                )
            } else {
                // Any other state draws only this 1dp spacer, which leaves almost no visible body.
                Spacer(Modifier.height(1.dp))
            }
        }
    }
}
