/*
 * Adapts screen-on toggling into a Boolean callback, forwarding the flag unchanged.
 */
package com.prinonex.hunter.ui

internal class KeepScreenOnAction(private val actions: Actions) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = actions.setKeepScreenOn(enabled)
}
