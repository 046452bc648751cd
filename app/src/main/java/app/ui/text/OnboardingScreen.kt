/*
 * Draws a full-screen welcome with a headline, one line on how to use the assistant and a button.
 * The button hands control to the caller through onAction.
 */
package app.ui.text

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The onboarding screen: greets the user by first name and leads on to the chat. */
@Composable
fun OnboardingScreen(userFirstName: String, onAction: () -> Unit) {
    // Surface fills the screen and supplies the theme's background and content colours to the
    // texts inside it.
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank name, whether empty or only whitespace, drops both the name and the comma,
            // so "" or "  " gives "Welcome!". A non-blank name N gives "Welcome, N!".
            Text(
                if (userFirstName.isBlank()) "Welcome!" else "Welcome, $userFirstName!",
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                "Ask about your ERP by typing or by voice: find documents, check stock, update records. " +
                    "Every change waits for your confirmation.",
                textAlign = TextAlign.Center,
            )
            // The screen keeps no state of its own, and what happens after the tap is left
            // entirely to onAction.
            Button(onClick = onAction) { Text("Start chatting") }
        }
    }
}
