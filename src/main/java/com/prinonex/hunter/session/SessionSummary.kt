package com.prinonex.hunter.session

/** A session record paired with a description of its plan. */
data class SessionSummary(
    val record: SessionRecord,
    /** Human-readable description of the planned shoot. */
    val planDescription: String,
)
