/*
 * Adapts the lab action into a no-argument function for callbacks.
 */
package com.prinonex.hunter.ui

/** Invokes [Actions.openLab] on the given [actions]. */
internal class OpenLabAction(private val actions: Actions) : () -> Unit {
    override fun invoke() = actions.openLab()
}
