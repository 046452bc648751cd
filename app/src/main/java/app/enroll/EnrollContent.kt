/*
 * Holds composable lambdas for the enrollment screen's fixed pieces: the setup instructions, the
 * Connect button label and the body of the success card. Each is a value typed with a receiver
 * scope. A caller can pass it straight into a matching slot, such as AnimatedVisibility content, a
 * Button's RowScope content or a Card's ColumnScope content.
 */
package app.enroll

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Help text shown while the instructions section is expanded.
internal val INSTRUCTIONS: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        text = "1. Log in to ERPNext\n2. Click your name → My Profile\n3. Scroll to “API Access” → Generate Keys\n4. Copy the API Key and API Secret shown",
        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
}

/**
 * This is only the label; the button's enabled state and click handler come from whichever caller
 * uses this as RowScope content.
 */
internal val CONNECT_BUTTON: @Composable RowScope.() -> Unit = {
    Text("Connect", fontSize = 18.sp)
}

internal val ENROLLED_CARD: @Composable ColumnScope.() -> Unit = {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon and the text below use the same green tint. The null content description means
        // accessibility services skip the icon, so the text carries the meaning.
        Icon(Icons.Filled.CheckCircle, null, tint = Color(0xFF81C784))
        Spacer(Modifier.width(12.dp))
        Text("Enrolled! Starting up…", color = Color(0xFF81C784))
    }
}
