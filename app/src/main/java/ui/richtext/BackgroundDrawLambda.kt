/*
 * Draws one vertical line in the given colour and stroke width, placed at the start padding and
 * running from the top padding down to the height minus the bottom padding.
 */
package ui.richtext

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

class BackgroundDrawLambda(
    private val thickness: Dp,
    private val padding: PaddingValues,
    private val color: Color
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            val strokeWidth = thickness.toPx()
            // This is resolved as left-to-right, so x is always the left inset; for example, 8.dp
            // at density 2 gives x = 16px.
            val left = padding.calculateStartPadding(LayoutDirection.Ltr).toPx()
            val start = Offset(left, padding.calculateTopPadding().toPx())
            val end = Offset(left, size.height - padding.calculateBottomPadding().toPx())
            drawLine(
                color = color,
                start = start,
                end = end,
                strokeWidth = strokeWidth,
            )
        }
    }
}
