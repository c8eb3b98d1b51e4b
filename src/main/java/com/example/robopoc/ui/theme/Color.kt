/*
 * Defines fixed ARGB colors, mostly in pairs where Theme.kt uses the Dark-suffixed value in the
 * dark scheme and the plain one in the light scheme.
 */
package com.example.robopoc.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * PurpleGrey80 and Pink80 supply the dark scheme's secondary and tertiary roles.
 */
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

/**
 * PurpleGrey40 and Pink40 fill the same roles in the light scheme.
 */
val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

/**
 * Each name below has a Dark twin, and Theme.kt maps the background, surface, text, chip and
 * warning pairs onto scheme roles.
 */
val AccentIndigo = Color(0xFF5B4FE8)
val AccentIndigoDark = Color(0xFF9A90FF)
val IconChipBackground = Color(0xFFE7E4FB)
val IconChipBackgroundDark = Color(0xFF3A3560)
val AppBackground = Color(0xFFF6F5FC)
val AppBackgroundDark = Color(0xFF15132B)
val CardSurface = Color(0xFFFFFFFF)
val CardSurfaceDark = Color(0xFF211E3D)
val TextPrimary = Color(0xFF1E1B2E)
val TextPrimaryDark = Color(0xFFF1F0FA)
val TextSecondary = Color(0xFF6E7191)
val TextSecondaryDark = Color(0xFFA9A6C4)
val WarningBackground = Color(0xFFFDEDE9)
val WarningBackgroundDark = Color(0xFF4A2620)
val WarningText = Color(0xFFB3261E)
val WarningTextDark = Color(0xFFFFB4A8)
val SummaryAccent = Color(0xFFF2835F)
val SummaryAccentDark = Color(0xFFFFAB91)
val SavedChipBackground = Color(0xFFDFF5E3)
val SavedChipBackgroundDark = Color(0xFF1E3A28)
val SavedChipText = Color(0xFF1E7A3D)
val SavedChipTextDark = Color(0xFF8FE3AC)
