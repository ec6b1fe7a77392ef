/*
 * Adapts the resume action into a no-argument function for callbacks.
 */
package com.prinonex.hunter.ui

internal class ResumeAction(private val actions: Actions) : () -> Unit {
    override fun invoke() = actions.resume()
}
