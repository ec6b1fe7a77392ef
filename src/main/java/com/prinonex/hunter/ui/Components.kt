/*
 * Shared Compose building blocks whose colors all come from the current LocalPalette, so every
 * control follows the active palette each time it composes. Panel, chips and buttons use the same
 * recipe: clip to a rounded shape, fill the background, then draw a border with the same radius.
 * Stepper and Segmented keep no state of their own. They show the value the caller passes in and
 * report a new choice through a callback, so the caller must store it and recompose. Numeric
 * readouts use the Mono font family.
 */
package com.prinonex.hunter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Bordered card container. */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val p = LocalPalette.current
    // Clip comes before background so the fill takes the rounded shape. Padding comes last so the
    // content sits inside the border, and the 10dp spacing separates the children.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(p.surface)
            .border(1.dp, p.outline, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/**
 * Caption text, uppercased and dimmed. Stepper uses it for its label.
 */
@Composable
fun SectionLabel(text: String) {
    val p = LocalPalette.current
    Text(
        text.uppercase(),
        color = p.textDim,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 1.4.sp,
    )
}

/**
 * The default color is read from LocalPalette at the call site, so callers can pass a warning or
 * accent color instead of the dim one.
 */
@Composable
fun Note(text: String, color: Color = LocalPalette.current.textDim) {
    Text(text, color = color, fontSize = 12.sp, lineHeight = 16.sp)
}

/** Discrete value stepper: [ − ] value [ + ]. */
@Composable
fun <T> Stepper(
    label: String,
    values: List<T>,
    current: T,
    format: (T) -> String,
    onChange: (T) -> Unit,
    enabled: Boolean = true,
) {
    val p = LocalPalette.current
    // Looks up current by equality first. If that fails, it takes the first value whose formatted
    // text matches. For example, a computed 0.30000000000000004 that formats as "0.30" still finds
    // a list entry 0.3. The index stays -1 when neither lookup matches.
    val idx = values.indexOf(current).let { if (it < 0) values.indexOfFirst { v -> format(v) == format(current) } else it }
    Column {
        SectionLabel(label)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Enabled only when idx > 0, so values[idx - 1] can never go below zero. When idx is
            // -1, both buttons are disabled.
            StepButton("−", enabled && idx > 0) { onChange(values[idx - 1]) }
            // When current is not in the list, this still shows format(current) instead of
            // indexing the list.
            Text(
                if (idx >= 0) format(values[idx]) else format(current),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                fontFamily = Mono,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (enabled) p.text else p.textDim,
            )
            // This check guards values[idx + 1]. With an empty list, lastIndex is -1, so the
            // button is never enabled.
            StepButton("+", enabled && idx >= 0 && idx < values.lastIndex) { onChange(values[idx + 1]) }
        }
    }
}

/**
 * A 56dp square button. When it is disabled, the clickable is turned off as well as the colors
 * dimmed, so onClick cannot fire.
 */
@Composable
private fun StepButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val p = LocalPalette.current
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) p.surfaceHigh else p.background)
            .border(1.dp, p.outline, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, fontSize = 26.sp, color = if (enabled) p.accent else p.textDim)
    }
}

/** Mutually-exclusive segmented control. */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    enabled: Boolean = true,
) {
    val p = LocalPalette.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        for (opt in options) {
            // Selection is decided by equals. If selected is not among the options, nothing is
            // highlighted, and equal duplicates are all highlighted. weight(1f) splits the row
            // width evenly between options.
            val sel = opt == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (sel) p.accentDim else p.surfaceHigh)
                    .border(1.dp, if (sel) p.accent else p.outline, RoundedCornerShape(12.dp))
                    .clickable(enabled = enabled) { onSelect(opt) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label(opt),
                    color = if (sel) p.text else p.textDim,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * A small caption over a monospaced value. The value color defaults to the palette's normal text
 * color.
 */
@Composable
fun StatusChip(label: String, value: String, color: Color = LocalPalette.current.text, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(p.surface)
            .border(1.dp, p.outline, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(label.uppercase(), color = p.textDim, fontSize = 9.sp, letterSpacing = 1.sp)
        Text(value, color = color, fontSize = 13.sp, fontFamily = Mono)
    }
}

/** Large numeric readout with a small caption underneath. */
@Composable
fun BigStat(label: String, value: String, modifier: Modifier = Modifier, color: Color = LocalPalette.current.text) {
    val p = LocalPalette.current
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontFamily = Mono, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
        Text(label.uppercase(), color = p.textDim, fontSize = 10.sp, letterSpacing = 1.2.sp)
    }
}

/**
 * A 64dp tall action button. danger switches the base color from accent to danger.
 */
@Composable
fun BigButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    filled: Boolean = true,
    enabled: Boolean = true,
) {
    val p = LocalPalette.current
    val base = if (danger) p.danger else p.accent
    // Filled and enabled gives a 22% alpha tint of the base color. Outlined or disabled buttons
    // use the plain surface. When disabled, the stroke falls back to outline, the text to textDim,
    // and clicks are ignored.
    val bg = if (filled) (if (enabled) base.copy(alpha = 0.22f) else p.surface) else p.surface
    val stroke = if (enabled) base else p.outline
    Box(
        modifier = modifier
            .height(64.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .border(BorderStroke(1.5.dp, stroke), RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) base else p.textDim,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
    }
}

/**
 * A Material3 OutlinedButton restyled with the palette's outline and accent text color.
 */
@Composable
fun SmallButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, p.outline),
    ) { Text(text, color = p.accent, fontSize = 13.sp) }
}

/**
 * Sets only a width, so it adds an 8dp gap in a Row but no height in a Column.
 */
@Composable
fun Spacer8() { Spacer(Modifier.width(8.dp)) }
