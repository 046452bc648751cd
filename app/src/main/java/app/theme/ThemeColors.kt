/*
 * Builds the app's Material 3 theme from four fixed color schemes and a composable that picks one
 * of them, or a wallpaper-based scheme, together with a typography. The four scheme values are
 * assembled from ColorTokens once and then shared as read-only values by every caller.
 * DynamicMaterialTheme re-evaluates its choice from its flags on each composition, so flipping
 * darkTheme, highContrast or appFont at runtime restyles everything inside content.
 * buildTypography is the helper that turns one FontFamily into a full type scale for the
 * non-default fonts.
 */
package app.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import app.theme.TextStyles
import ui.font.FontFamilies

/**
 * As a Kotlin object, its schemes are created when the object is first accessed and never rebuilt,
 * so every call to DynamicMaterialTheme that lands on a fixed scheme hands out the same instance.
 */
object ThemeColors {
    /**
     * Each Material role is paired by name with the token carrying the Light suffix; roles not
     * passed here, such as surfaceTint, take lightColorScheme's own defaults, so a role left off
     * this list silently keeps the library value.
     */
    val LightColorScheme = lightColorScheme(
        primary = ColorTokens.primaryLight,
        onPrimary = ColorTokens.onPrimaryLight,
        primaryContainer = ColorTokens.primaryContainerLight,
        onPrimaryContainer = ColorTokens.onPrimaryContainerLight,
        inversePrimary = ColorTokens.inversePrimaryLight,
        secondary = ColorTokens.secondaryLight,
        onSecondary = ColorTokens.onSecondaryLight,
        secondaryContainer = ColorTokens.secondaryContainerLight,
        onSecondaryContainer = ColorTokens.onSecondaryContainerLight,
        tertiary = ColorTokens.tertiaryLight,
        onTertiary = ColorTokens.onTertiaryLight,
        tertiaryContainer = ColorTokens.tertiaryContainerLight,
        onTertiaryContainer = ColorTokens.onTertiaryContainerLight,
        background = ColorTokens.backgroundLight,
        onBackground = ColorTokens.onBackgroundLight,
        surface = ColorTokens.surfaceLight,
        onSurface = ColorTokens.onSurfaceLight,
        surfaceVariant = ColorTokens.surfaceVariantLight,
        onSurfaceVariant = ColorTokens.onSurfaceVariantLight,
        inverseSurface = ColorTokens.inverseSurfaceLight,
        inverseOnSurface = ColorTokens.inverseOnSurfaceLight,
        error = ColorTokens.errorLight,
        onError = ColorTokens.onErrorLight,
        errorContainer = ColorTokens.errorContainerLight,
        onErrorContainer = ColorTokens.onErrorContainerLight,
        outline = ColorTokens.outlineLight,
        outlineVariant = ColorTokens.outlineVariantLight,
        scrim = ColorTokens.scrimLight,
        surfaceBright = ColorTokens.surfaceBrightLight,
        surfaceContainer = ColorTokens.surfaceContainerLight,
        surfaceContainerHigh = ColorTokens.surfaceContainerHighLight,
        surfaceContainerHighest = ColorTokens.surfaceContainerHighestLight,
        surfaceContainerLow = ColorTokens.surfaceContainerLowLight,
        surfaceContainerLowest = ColorTokens.surfaceContainerLowestLight,
        surfaceDim = ColorTokens.surfaceDimLight
    )

    /**
     * Same role list as the light scheme but with Dark tokens; darkColorScheme fills unlisted
     * roles from its dark defaults, so using lightColorScheme here would give light fallbacks
     * inside a dark theme.
     */
    val DarkColorScheme = darkColorScheme(
        primary = ColorTokens.primaryDark,
        onPrimary = ColorTokens.onPrimaryDark,
        primaryContainer = ColorTokens.primaryContainerDark,
        onPrimaryContainer = ColorTokens.onPrimaryContainerDark,
        inversePrimary = ColorTokens.inversePrimaryDark,
        secondary = ColorTokens.secondaryDark,
        onSecondary = ColorTokens.onSecondaryDark,
        secondaryContainer = ColorTokens.secondaryContainerDark,
        onSecondaryContainer = ColorTokens.onSecondaryContainerDark,
        tertiary = ColorTokens.tertiaryDark,
        onTertiary = ColorTokens.onTertiaryDark,
        tertiaryContainer = ColorTokens.tertiaryContainerDark,
        onTertiaryContainer = ColorTokens.onTertiaryContainerDark,
        background = ColorTokens.backgroundDark,
        onBackground = ColorTokens.onBackgroundDark,
        surface = ColorTokens.surfaceDark,
        onSurface = ColorTokens.onSurfaceDark,
        surfaceVariant = ColorTokens.surfaceVariantDark,
        onSurfaceVariant = ColorTokens.onSurfaceVariantDark,
        inverseSurface = ColorTokens.inverseSurfaceDark,
        inverseOnSurface = ColorTokens.inverseOnSurfaceDark,
        error = ColorTokens.errorDark,
        onError = ColorTokens.onErrorDark,
        errorContainer = ColorTokens.errorContainerDark,
        onErrorContainer = ColorTokens.onErrorContainerDark,
        outline = ColorTokens.outlineDark,
        outlineVariant = ColorTokens.outlineVariantDark,
        scrim = ColorTokens.scrimDark,
        surfaceBright = ColorTokens.surfaceBrightDark,
        surfaceContainer = ColorTokens.surfaceContainerDark,
        surfaceContainerHigh = ColorTokens.surfaceContainerHighDark,
        surfaceContainerHighest = ColorTokens.surfaceContainerHighestDark,
        surfaceContainerLow = ColorTokens.surfaceContainerLowDark,
        surfaceContainerLowest = ColorTokens.surfaceContainerLowestDark,
        surfaceDim = ColorTokens.surfaceDimDark
    )

    /**
     * High-contrast light variant, still built with lightColorScheme so any unlisted role falls
     * back to the light defaults; it is only used when dynamic color is not in effect.
     */
    val HighContrastLightColorScheme = lightColorScheme(
        primary = ColorTokens.primaryLightHighContrast,
        onPrimary = ColorTokens.onPrimaryLightHighContrast,
        primaryContainer = ColorTokens.primaryContainerLightHighContrast,
        onPrimaryContainer = ColorTokens.onPrimaryContainerLightHighContrast,
        inversePrimary = ColorTokens.inversePrimaryLightHighContrast,
        secondary = ColorTokens.secondaryLightHighContrast,
        onSecondary = ColorTokens.onSecondaryLightHighContrast,
        secondaryContainer = ColorTokens.secondaryContainerLightHighContrast,
        onSecondaryContainer = ColorTokens.onSecondaryContainerLightHighContrast,
        tertiary = ColorTokens.tertiaryLightHighContrast,
        onTertiary = ColorTokens.onTertiaryLightHighContrast,
        tertiaryContainer = ColorTokens.tertiaryContainerLightHighContrast,
        onTertiaryContainer = ColorTokens.onTertiaryContainerLightHighContrast,
        background = ColorTokens.backgroundLightHighContrast,
        onBackground = ColorTokens.onBackgroundLightHighContrast,
        surface = ColorTokens.surfaceLightHighContrast,
        onSurface = ColorTokens.onSurfaceLightHighContrast,
        surfaceVariant = ColorTokens.surfaceVariantLightHighContrast,
        onSurfaceVariant = ColorTokens.onSurfaceVariantLightHighContrast,
        inverseSurface = ColorTokens.inverseSurfaceLightHighContrast,
        inverseOnSurface = ColorTokens.inverseOnSurfaceLightHighContrast,
        error = ColorTokens.errorLightHighContrast,
        onError = ColorTokens.onErrorLightHighContrast,
        errorContainer = ColorTokens.errorContainerLightHighContrast,
        onErrorContainer = ColorTokens.onErrorContainerLightHighContrast,
        outline = ColorTokens.outlineLightHighContrast,
        outlineVariant = ColorTokens.outlineVariantLightHighContrast,
        scrim = ColorTokens.scrimLightHighContrast,
        surfaceBright = ColorTokens.surfaceBrightLightHighContrast,
        surfaceContainer = ColorTokens.surfaceContainerLightHighContrast,
        surfaceContainerHigh = ColorTokens.surfaceContainerHighLightHighContrast,
        surfaceContainerHighest = ColorTokens.surfaceContainerHighestLightHighContrast,
        surfaceContainerLow = ColorTokens.surfaceContainerLowLightHighContrast,
        surfaceContainerLowest = ColorTokens.surfaceContainerLowestLightHighContrast,
        surfaceDim = ColorTokens.surfaceDimLightHighContrast
    )

    /**
     * Chosen only when highContrast and darkTheme are both true and dynamic color is off or
     * unsupported by the device.
     */
    val HighContrastDarkColorScheme = darkColorScheme(
        primary = ColorTokens.primaryDarkHighContrast,
        onPrimary = ColorTokens.onPrimaryDarkHighContrast,
        primaryContainer = ColorTokens.primaryContainerDarkHighContrast,
        onPrimaryContainer = ColorTokens.onPrimaryContainerDarkHighContrast,
        inversePrimary = ColorTokens.inversePrimaryDarkHighContrast,
        secondary = ColorTokens.secondaryDarkHighContrast,
        onSecondary = ColorTokens.onSecondaryDarkHighContrast,
        secondaryContainer = ColorTokens.secondaryContainerDarkHighContrast,
        onSecondaryContainer = ColorTokens.onSecondaryContainerDarkHighContrast,
        tertiary = ColorTokens.tertiaryDarkHighContrast,
        onTertiary = ColorTokens.onTertiaryDarkHighContrast,
        tertiaryContainer = ColorTokens.tertiaryContainerDarkHighContrast,
        onTertiaryContainer = ColorTokens.onTertiaryContainerDarkHighContrast,
        background = ColorTokens.backgroundDarkHighContrast,
        onBackground = ColorTokens.onBackgroundDarkHighContrast,
        surface = ColorTokens.surfaceDarkHighContrast,
        onSurface = ColorTokens.onSurfaceDarkHighContrast,
        surfaceVariant = ColorTokens.surfaceVariantDarkHighContrast,
        onSurfaceVariant = ColorTokens.onSurfaceVariantDarkHighContrast,
        inverseSurface = ColorTokens.inverseSurfaceDarkHighContrast,
        inverseOnSurface = ColorTokens.inverseOnSurfaceDarkHighContrast,
        error = ColorTokens.errorDarkHighContrast,
        onError = ColorTokens.onErrorDarkHighContrast,
        errorContainer = ColorTokens.errorContainerDarkHighContrast,
        onErrorContainer = ColorTokens.onErrorContainerDarkHighContrast,
        outline = ColorTokens.outlineDarkHighContrast,
        outlineVariant = ColorTokens.outlineVariantDarkHighContrast,
        scrim = ColorTokens.scrimDarkHighContrast,
        surfaceBright = ColorTokens.surfaceBrightDarkHighContrast,
        surfaceContainer = ColorTokens.surfaceContainerDarkHighContrast,
        surfaceContainerHigh = ColorTokens.surfaceContainerHighDarkHighContrast,
        surfaceContainerHighest = ColorTokens.surfaceContainerHighestDarkHighContrast,
        surfaceContainerLow = ColorTokens.surfaceContainerLowDarkHighContrast,
        surfaceContainerLowest = ColorTokens.surfaceContainerLowestDarkHighContrast,
        surfaceDim = ColorTokens.surfaceDimDarkHighContrast
    )

    /**
     * darkTheme follows the system setting unless passed, while highContrast and dynamicColor
     * default to false, so a call that passes only content gets LightColorScheme or
     * DarkColorScheme with the baseline Typography.
     */
    @Composable
    fun DynamicMaterialTheme(
        darkTheme: Boolean = isSystemInDarkTheme(), highContrast: Boolean = false, dynamicColor: Boolean = false,
        appFont: AppFont = AppFont.DEFAULT, content: @Composable () -> Unit
    ) {
        // Color selection depends only on dynamicColor, the SDK level, highContrast and darkTheme.
        // appFont has no effect on color.
        val colorScheme = when {
            // Dynamic color wins over every other flag on Android 12 (API level S) and later,
            // where highContrast is ignored entirely. On older devices the request is dropped
            // without notice and the fixed schemes decide; for example dynamicColor true,
            // highContrast true, darkTheme true on API 30 yields HighContrastDarkColorScheme.
            dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                // LocalContext is read only on this branch; the context is what the platform needs
                // to derive the palette from the current wallpaper.
                val context = LocalContext.current
                // Unlike the cached values used below, this builds a fresh ColorScheme each time
                // the branch runs; darkTheme still picks between the dark and light dynamic
                // variants.
                if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            }
            else -> when {
                // Order matters here: the combined case must be tested before the plain darkTheme
                // case, or high-contrast users in dark mode would get the ordinary
                // DarkColorScheme.
                highContrast && darkTheme -> HighContrastDarkColorScheme
                // Reached only with highContrast true and darkTheme false.
                highContrast -> HighContrastLightColorScheme
                // Reached only with highContrast false, so the two ordinary schemes never mix with
                // the high-contrast tokens.
                darkTheme -> DarkColorScheme
                else -> LightColorScheme
            }
        }
        // This when is used as a value and has no else branch, so every AppFont value must be
        // matched here or the code won't compile.
        val typography = when (appFont) {
            // Typography() with no arguments is the library's baseline type scale, so DEFAULT does
            // not go through TextStyles or buildTypography at all and may differ from the other
            // fonts in size or spacing.
            AppFont.DEFAULT -> Typography()
            // INTER and ROBOTO_SERIF share buildTypography, so their sizes, weights and spacing
            // come from TextStyles and only the FontFamily differs between them.
            AppFont.INTER -> buildTypography(FontFamilies.inter)
            // Adding a font means a new AppFont value, a branch in this when and a FontFamily to
            // pass to buildTypography.
            AppFont.ROBOTO_SERIF -> buildTypography(FontFamilies.robotoSerif)
        }
        // Shapes are not passed, so MaterialTheme supplies its default shapes; composables inside
        // content read the chosen scheme and type scale through MaterialTheme.colorScheme and
        // MaterialTheme.typography.
        MaterialTheme(colorScheme, typography = typography, content = content)
    }

    // Base text styles with only the font family replaced.
    fun buildTypography(fontFamily: FontFamily): Typography = Typography(
        displayLarge = TextStyles.displayLarge.copy(fontFamily = fontFamily), displayMedium = TextStyles.displayMedium.copy(fontFamily = fontFamily),
        displaySmall = TextStyles.displaySmall.copy(fontFamily = fontFamily), headlineLarge = TextStyles.headlineLarge.copy(fontFamily = fontFamily),
        headlineMedium = TextStyles.headlineMedium.copy(fontFamily = fontFamily), headlineSmall = TextStyles.headlineSmall.copy(fontFamily = fontFamily),
        titleLarge = TextStyles.titleLarge.copy(fontFamily = fontFamily), titleMedium = TextStyles.titleMedium.copy(fontFamily = fontFamily),
        titleSmall = TextStyles.titleSmall.copy(fontFamily = fontFamily), bodyLarge = TextStyles.bodyLarge.copy(fontFamily = fontFamily),
        bodyMedium = TextStyles.bodyMedium.copy(fontFamily = fontFamily), bodySmall = TextStyles.bodySmall.copy(fontFamily = fontFamily),
        labelLarge = TextStyles.labelLarge.copy(fontFamily = fontFamily), labelMedium = TextStyles.labelMedium.copy(fontFamily = fontFamily), labelSmall = TextStyles.labelSmall.copy(fontFamily = fontFamily)
    )
}
