/*
 * Lifecycle states a session record can hold, stored by name.
 */
package com.prinonex.hunter.session

enum class SessionStatus { ACTIVE, PAUSED, FINISHED }
