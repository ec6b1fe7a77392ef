/*
 * Fixed catalogue of named presets, each giving a description and ShootSettings overrides; any
 * field left out takes its ShootSettings default.
 */
package com.prinonex.hunter.session

object Presets {
    /**
     * List order is the order of the entries below. The first entry takes every ShootSettings
     * default unchanged and sets no presetName, while each other entry repeats its own name in
     * presetName. In Meteor and Star Trails, intervalSec equals exposureSec. In Night Sky and
     * Experimental Long, intervalSec is 2 s longer than the exposure.
     */
    val all = listOf(
        Preset(
            "Default",
            "10 s, ISO 800, focus at infinity, auto white balance, 12 s interval",
            ShootSettings(),
        ),
        Preset(
            "Meteor",
            "10 s lighten stacks back to back at ISO 1600, 4000 K: no gaps in sky " +
                "coverage, and a meteor keeps its full brightness",
            ShootSettings(
                exposureSec = 10.0,
                iso = 1600,
                intervalSec = 10.0,
                wbMode = WbMode.KELVIN,
                kelvin = 4000,
                stackMode = StackMode.MAX,
                presetName = "Meteor",
            ),
        ),
        Preset(
            "Night Sky",
            "10 s summed exposure every 12 s: the default astrophotography setup",
            ShootSettings(
                exposureSec = 10.0, iso = 800, intervalSec = 12.0, stackMode = StackMode.SUM,
                presetName = "Night Sky",
            ),
        ),
        Preset(
            "Star Trails",
            "20 s lighten stacks back to back: combine the night's photos into trails",
            ShootSettings(
                exposureSec = 20.0, iso = 400, intervalSec = 20.0, stackMode = StackMode.MAX,
                presetName = "Star Trails",
            ),
        ),
        Preset(
            "Experimental Long",
            "32 s summed exposure at maximum ISO: brightest result, most noise",
            ShootSettings(
                exposureSec = 32.0, iso = 1600, intervalSec = 34.0, stackMode = StackMode.SUM,
                presetName = "Experimental Long",
            ),
        ),
    )
}
