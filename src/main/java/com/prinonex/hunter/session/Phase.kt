package com.prinonex.hunter.session

/** Top-level session phases. */
enum class Phase { IDLE, PREVIEW, SHOOTING, PAUSED }
