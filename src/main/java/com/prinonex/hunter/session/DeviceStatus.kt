/*
 * Holds battery, thermal and free-storage readings; batteryPct defaults to -1.
 */
package com.prinonex.hunter.session

data class DeviceStatus(
    val batteryPct: Int = -1,
    val charging: Boolean = false,
    val batteryTempC: Float = 0f,
    val thermalStatus: Int = 0,
    val freeBytes: Long = 0,
)
