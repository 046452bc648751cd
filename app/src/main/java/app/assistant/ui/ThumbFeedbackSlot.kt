/*
 * Draws one small element picked by an integer variant, where label is either the text to show or,
 * for the two thumb variants, the rating currently recorded. Variants 2 and 3 compare label with
 * "up" and "down" to choose between a filled, highlighted icon and an outlined, faded one. Because
 * of this, a single rating value can drive both thumbs at once.
 */
package app.assistant.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Small slot selected by [variant]: plain text, italic text, a thumbs-up or
 * thumbs-down icon highlighted by [label], or a small monospace line.
 */
class ThumbFeedbackSlot(
    private val label: String,
    private val variant: Int,
) {
    @Composable
    operator fun invoke() {
        // Only 0 through 3 are matched explicitly, so e.g. variant 7 falls to the 10 sp monospace
        // caption at the end.
        when (variant) {
            0 -> {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // No padding, color or style is set here, so this italic text inherits the surrounding
            // content color and text style.
            1 -> {
                Text(
                    text = label,
                    fontStyle = FontStyle.Italic,
                )
            }
            // Label "up" gives a filled, primary-tinted thumb. Any other label, including "down",
            // gives an outlined thumb at 30% alpha.
            2 -> {
                val icon: ImageVector = if (label == "up") {
                    Icons.Filled.ThumbUp
                } else {
                    Icons.Outlined.ThumbUp
                }
                Icon(
                    imageVector = icon,
                    contentDescription = "Good response",
                    modifier = Modifier.size(16.dp),
                    tint = if (label == "up") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
                )
            }
            // Mirrors variant 2, except that only label "down" fills this icon and tints it with
            // the error color.
            3 -> {
                val icon: ImageVector = if (label == "down") {
                    Icons.Filled.ThumbDown
                } else {
                    Icons.Outlined.ThumbDown
                }
                Icon(
                    imageVector = icon,
                    contentDescription = "Poor response",
                    modifier = Modifier.size(16.dp),
                    tint = if (label == "down") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
                )
            }
            else -> {
                // Caption drawn in the error-container text color at 80% alpha, at a smaller size
                // than the other text variants.
                Text(
                    text = label,
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
