/*
 * Builds the app's Material 3 theme from three fixed color schemes (dark, light and a pure-black
 * AMOLED one). PririrenSimPlatformTheme picks a scheme from its two flags, builds a blue ripple
 * configuration, and wraps the content in MaterialTheme with the shared Typography. The ripple
 * value is provided inside MaterialTheme's content, so it reaches every composable under the
 * theme.
 */
package com.pririren.simplatform.ui.theme

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are set here; darkColorScheme fills the rest, such as secondary and error,
 * with its Material defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BlueAccent,
    onPrimary = DarkTextPrimary,
    background = DarkBackground,
    onBackground = DarkTextPrimary,
    surface = DarkCard,
    onSurface = DarkTextPrimary,
    surfaceVariant = DarkCardElevated,
    onSurfaceVariant = DarkTextSecondary,
    outline = DarkBorder,
    outlineVariant = DarkDividerColor,
)

/**
 * Mirrors the dark scheme role for role, except that onPrimary is plain white instead of a palette
 * color.
 */
private val LightColorScheme = lightColorScheme(
    primary = BlueAccent,
    onPrimary = Color.White,
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightCard,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightTextSecondary,
    outline = LightBorder,
    outlineVariant = DividerColor,
)

// ═══ AMOLED Black Theme — Pure Black for OLED Displays ═══
private val AmoledColorScheme = darkColorScheme(
    primary = BlueAccent,
    onPrimary = Color(0xFF000000),
    secondary = SuccessGreen,
    tertiary = RoamingOrange,
    background = Color(0xFF000000),                    // Pure AMOLED black
    onBackground = Color(0xFFF8FAFC),
    surface = Color(0xFF070B12),                       // Slightly above black
    onSurface = Color(0xFFF8FAFC),
    surfaceVariant = Color(0xFF0F1522),
    onSurfaceVariant = Color(0xFF94A3B8),
    outline = DarkBorder,
    outlineVariant = DarkDividerColor,
)

@Composable
fun PririrenSimPlatformTheme(
    darkTheme: Boolean,
    amoledMode: Boolean = false,
    content: @Composable () -> Unit
) {
    // The AMOLED branch must come before the plain darkTheme branch, or it could never be reached;
    // amoledMode alone does nothing, e.g. amoledMode true with darkTheme false still yields
    // LightColorScheme.
    val colorScheme = when {
        amoledMode && darkTheme -> AmoledColorScheme
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // The ripple tint follows darkTheme only, so AMOLED mode gets the same lighter blue as dark
    // mode, while light mode uses a deeper blue; pressed feedback (0.4) is the strongest and hover
    // (0.2) the faintest.
    val rippleConfiguration = RippleConfiguration(
        color = Color(if (darkTheme) 0xFF38BDF8 else 0xFF0284C7),
        rippleAlpha = RippleAlpha(
            draggedAlpha = 0.3f,
            focusedAlpha = 0.3f,
            hoveredAlpha = 0.2f,
            pressedAlpha = 0.4f,
        )
    )

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = {
            CompositionLocalProvider(
                LocalRippleConfiguration provides rippleConfiguration,
                content = content
            )
        }
    )
}
