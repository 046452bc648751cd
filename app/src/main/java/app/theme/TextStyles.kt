/*
 * Exposes the fifteen default Material 3 text styles as fixed values. Each is read once from a
 * single default Typography instance when the object is first used.
 */
package app.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle

/** The base text styles; a font choice replaces only their font family. */
object TextStyles {
    /**
     * Typography() with no arguments holds Material 3's default styles. Every property below reads
     * one of them, so changing base changes all fifteen.
     */
    private val base = Typography()
    val displayLarge: TextStyle = base.displayLarge
    val displayMedium: TextStyle = base.displayMedium
    val displaySmall: TextStyle = base.displaySmall
    val headlineLarge: TextStyle = base.headlineLarge
    val headlineMedium: TextStyle = base.headlineMedium
    val headlineSmall: TextStyle = base.headlineSmall
    val titleLarge: TextStyle = base.titleLarge
    val titleMedium: TextStyle = base.titleMedium
    val titleSmall: TextStyle = base.titleSmall
    val bodyLarge: TextStyle = base.bodyLarge
    val bodyMedium: TextStyle = base.bodyMedium
    val bodySmall: TextStyle = base.bodySmall
    val labelLarge: TextStyle = base.labelLarge
    val labelMedium: TextStyle = base.labelMedium
    val labelSmall: TextStyle = base.labelSmall
}
