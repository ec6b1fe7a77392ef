/*
 * Builds the app's dark themes from flat color sets and wraps UI content in a Material 3 theme.
 * HunterTheme maps one Palette onto a darkColorScheme and an adjusted Typography, and also
 * provides that same Palette through LocalPalette, so composables can read fields the scheme has
 * no slot for, such as highlight.
 */
package com.prinonex.hunter.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The defaults form the emerald set, so a variant only needs to name the fields it changes.
 */
data class Palette(
    val background: Color = Color(0xFF060A08),
    val surface:    Color = Color(0xFF0E1512),
    val surfaceHigh: Color = Color(0xFF16211C),
    val outline:    Color = Color(0xFF24332C),
    val accent:     Color = Color(0xFF3EF3A7),   // emerald
    val accentDim:  Color = Color(0xFF1F7A54),
    val text:       Color = Color(0xFFE8ECEA),
    val textDim:    Color = Color(0xFF8DA09A),
    val highlight:  Color = Color(0xFF3EF3A7),
    val warn:       Color = Color(0xFFE0B04A),
    val danger:     Color = Color(0xFFFF5C5C),
)

// Flat palettes (no alpha).
val EmeraldPalette = Palette()

// Keeps the default background and swaps every other color for shades of red.
val RedPalette = Palette(
    surface = Color(0xFF120404),
    surfaceHigh = Color(0xFF1C0707),
    outline = Color(0xFF3A0E0E),
    accent = Color(0xFFD03A2F),
    accentDim = Color(0xFF6A1A15),
    text = Color(0xFFC84A40),
    textDim = Color(0xFF7A2A24),
    highlight = Color(0xFFD03A2F),
    warn = Color(0xFFE0603A),
    danger = Color(0xFFFF4A3A),
)

/**
 * Outside HunterTheme, readers get EmeraldPalette; being static, a change in the provided palette
 * recomposes the whole subtree.
 */
val LocalPalette = staticCompositionLocalOf { EmeraldPalette }

// Shared monospaced font.
val Mono = FontFamily.Monospace

@Composable
fun HunterTheme(palette: Palette, content: @Composable () -> Unit) {
    // Scheme slots not named here keep darkColorScheme defaults; onPrimary stays black whichever
    // palette is passed.
    val scheme = darkColorScheme(
        primary = palette.accent,
        onPrimary = Color.Black,
        secondary = palette.accentDim,
        background = palette.background,
        onBackground = palette.text,
        surface = palette.surface,
        onSurface = palette.text,
        surfaceVariant = palette.surfaceHigh,
        onSurfaceVariant = palette.textDim,
        error = palette.danger,
        outline = palette.outline,
    )

    // run makes the default Typography the receiver of copy, so only titleLarge and labelSmall
    // change while every other style keeps Material defaults.
    val typography = Typography().run {
        copy(
            titleLarge = TextStyle(
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp,
            ),
            labelSmall = TextStyle(
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.2.sp,
            ),
        )
    }

    // Both locals come from the same palette, so LocalPalette and MaterialTheme.colorScheme always
    // agree inside content.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(
            colorScheme = scheme,
            typography = typography,
            content = content,
        )
    }
}
