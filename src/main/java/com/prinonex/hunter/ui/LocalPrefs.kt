package com.prinonex.hunter.ui

/** Display preferences plus battery exemption and permission state. */
data class LocalPrefs(
    val nightMode: Boolean,
    val keepScreenOn: Boolean,
    val darkScreen: Boolean,
    val batteryExempt: Boolean,
    val permissionsOk: Boolean,
)
