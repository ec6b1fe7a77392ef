/*
 * Names why a session pauses, each with a readable label string.
 */
package com.prinonex.hunter.session

/** Reasons the session pauses, by the user or automatically. */
enum class PauseReason(val label: String) {
    USER("Paused"),
    THERMAL("Paused: phone too hot"),
    CAMERA("Paused: camera keeps failing"),
    STORAGE("Paused: storage almost full"),
}
