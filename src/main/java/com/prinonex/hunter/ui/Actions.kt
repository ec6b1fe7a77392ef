/*
 * Declares every command the screen can issue, from starting, pausing and stopping a shoot to
 * handling a recovered session record and switching display options, without tying the screen to
 * one implementation.
 */
package com.prinonex.hunter.ui

import com.prinonex.hunter.session.SessionRecord
import com.prinonex.hunter.session.ShootSettings

interface Actions {
    fun start()
    fun stop()
    fun pause()
    fun resume()
    fun updateSettings(s: ShootSettings)
    fun resumeRecovered(record: SessionRecord)
    fun finishRecovered(record: SessionRecord)
    fun exportTimelapse(record: SessionRecord)
    fun dismissSummary()
    fun openLab()
    fun setFocusCheck(on: Boolean)
    fun setNightMode(on: Boolean)
    fun setKeepScreenOn(on: Boolean)
    fun setDarkScreen(on: Boolean)
    fun requestBatteryExemption()
}
