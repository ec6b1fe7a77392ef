/*
 * Lists the ways sub-frames merge into one image, each with a short label and a user-facing
 * description.
 */
package com.prinonex.hunter.session

/** How individual sub-frames are combined into one output image. */
enum class StackMode(val label: String, val description: String) {
    SUM("Sum", "Adds sub-frames: same brightness as one long exposure"),
    MAX("Lighten", "Keeps the brightest value per pixel: meteor trails stay crisp, sky noise doesn't build up"),
    MEAN("Average", "Averages sub-frames: brightness of one sub-frame, much less noise"),
}
