/*
 * Adapts summary dismissal into a no-argument function for callbacks.
 */
package com.prinonex.hunter.ui

internal class DismissSummaryAction(private val actions: Actions) : () -> Unit {
    override fun invoke() = actions.dismissSummary()
}
