/*
 * Pairs a display name and a short description with a full ShootSettings.
 */
package com.prinonex.hunter.session

data class Preset(val name: String, val note: String, val settings: ShootSettings)
