/*
 * A two-valued choice between AUTO and KELVIN, with no other mode.
 */
package com.prinonex.hunter.session

enum class WbMode { AUTO, KELVIN }
