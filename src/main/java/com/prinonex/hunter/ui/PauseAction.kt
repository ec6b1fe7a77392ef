/*
 * Adapts the pause action into a no-argument function for callbacks.
 */
package com.prinonex.hunter.ui

internal class PauseAction(private val actions: Actions) : () -> Unit {
    override fun invoke() = actions.pause()
}
