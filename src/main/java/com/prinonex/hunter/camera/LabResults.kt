/*
 * Keeps a single positive nanosecond value in private shared preferences, across restarts.
 */
package com.prinonex.hunter.camera

import android.content.Context

/**
 * Persisted lab result: the longest verified sub-exposure.
 */
object LabResults {
    private const val PREFS = "lab"
    private const val KEY = "verified_max_sub_exposure_ns"

    /** The last verified max sub-exposure, or null if none has been saved. */
    fun verifiedMaxSubExposureNs(context: Context): Long? {
        val v = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY, -1L)
        // -1 marks "never saved"; since only positive values count, a saved 0 or negative value
        // also reads back as null.
        return if (v > 0) v else null
    }

    fun save(context: Context, ns: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY, ns).apply()
    }
}
