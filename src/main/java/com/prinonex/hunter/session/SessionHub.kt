/*
 * Holds the process-wide UI state and the latest preview bitmap as observable state flows.
 */
package com.prinonex.hunter.session

import android.graphics.Bitmap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared session state. Updates are applied atomically via compare-and-set.
 */
object SessionHub {
    val state = MutableStateFlow(UiState())

    /** Latest preview bitmap, or null. */
    val preview = MutableStateFlow<Bitmap?>(null)

    /**
     * Retries until compareAndSet succeeds, so under contention f may run several times and should
     * have no side effects.
     */
    fun update(f: (UiState) -> UiState) {
        while (true) {
            val cur = state.value
            if (state.compareAndSet(cur, f(cur))) return
        }
    }

    fun addError(msg: String) {
        update {
            // The newest error goes first with a local HH:mm:ss prefix, and only the 20 most
            // recent are kept.
            it.copy(errors = (listOf("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())}  $msg") + it.errors).take(20))
        }
    }
}
