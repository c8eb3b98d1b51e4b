/*
 * Builds the app's Material 3 theme by choosing a color scheme and wrapping the content in
 * MaterialTheme with the shared Typography. The choice depends on darkTheme, which defaults to the
 * system setting, and on dynamicColor. Because dynamicColor is off by default, the fixed light or
 * dark scheme applies unless a caller opts in.
 */
package com.example.robopoc.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Dark onPrimary reuses the light-scheme TextPrimary rather than a Dark variant.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AccentIndigoDark,
    onPrimary = TextPrimary,
    secondary = PurpleGrey80,
    tertiary = Pink80,
    background = AppBackgroundDark,
    onBackground = TextPrimaryDark,
    surface = CardSurfaceDark,
    onSurface = TextPrimaryDark,
    surfaceVariant = IconChipBackgroundDark,
    onSurfaceVariant = TextSecondaryDark,
    errorContainer = WarningBackgroundDark,
    onErrorContainer = WarningTextDark
)

/**
 * Any role not listed here keeps the Material 3 default.
 */
private val LightColorScheme = lightColorScheme(
    primary = AccentIndigo,
    onPrimary = Color.White,
    secondary = PurpleGrey40,
    tertiary = Pink40,
    background = AppBackground,
    onBackground = TextPrimary,
    surface = CardSurface,
    onSurface = TextPrimary,
    surfaceVariant = IconChipBackground,
    onSurfaceVariant = TextSecondary,
    errorContainer = WarningBackground,
    onErrorContainer = WarningText
)

@Composable
fun RoboPOCTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes are derived by the system and need API 31 (S). On older devices the flag
        // is ignored and the fixed schemes below apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme

    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
