/*
 * Immutable snapshot of one session's screen state, whose defaults describe an idle session with
 * the camera closed and nothing recorded yet; because it is a data class, a new state comes from
 * copy() with only the changed fields.
 */
package com.prinonex.hunter.session

import android.graphics.Bitmap
import android.net.Uri

/**
 * Nullable fields such as record, summary, recovery and the last photo stay null until set, and
 * both lists start empty.
 */
data class UiState(
    val phase: Phase = Phase.IDLE,
    val pauseReason: PauseReason? = null,
    val cameraStatus: String = "Camera closed",
    val settings: ShootSettings = ShootSettings(),
    val planDescription: String = "",
    val record: SessionRecord? = null,
    val stackProgress: Int = 0,
    val stackFrames: Int = 0,
    val nextPhotoAtElapsed: Long = 0,
    val sessionStartElapsed: Long = 0,
    val lastPhotoUri: Uri? = null,
    val lastPhotoName: String? = null,
    val lastThumb: Bitmap? = null,
    val lastResultLine: String = "",
    val sensorReport: String = "",
    val device: DeviceStatus = DeviceStatus(),
    val warnings: List<String> = emptyList(),
    val summary: SessionSummary? = null,
    val recovery: SessionRecord? = null,
    val exportStatus: String? = null,
    val errors: List<String> = emptyList(),
)
