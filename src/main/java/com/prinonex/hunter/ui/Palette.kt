/*
 * Named UI colors in one data class, so a variant palette comes from copy() overriding single
 * fields.
 */
package com.prinonex.hunter.ui

import androidx.compose.ui.graphics.Color

/**
 * Every field has a default, so Palette() yields the full set; each value is a packed ARGB.
 */
data class Palette(
    val background: Color = Color(0xFF000000),
    val surface: Color = Color(0xFF0B1426),
    val surfaceHigh: Color = Color(0xFF13203A),
    val outline: Color = Color(0xFF1F2E4D),
    val accent: Color = Color(0xFF2ECC8F),
    val accentDim: Color = Color(0xFF1B6B4D),
    val text: Color = Color(0xFFD6E2F5),
    val textDim: Color = Color(0xFF7F8FAD),
    val warn: Color = Color(0xFFE0B04A),
    val danger: Color = Color(0xFFE0605A),
)
