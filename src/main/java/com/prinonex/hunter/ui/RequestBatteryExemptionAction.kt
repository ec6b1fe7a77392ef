/*
 * Adapts the battery exemption request into a no-argument callback function.
 */
package com.prinonex.hunter.ui

internal class RequestBatteryExemptionAction(private val actions: Actions) : () -> Unit {
    override fun invoke() = actions.requestBatteryExemption()
}
