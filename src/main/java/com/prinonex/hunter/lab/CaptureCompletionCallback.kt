/*
 * Reports one capture request through two deferreds that callers await separately: started
 * receives the elapsedRealtime clock when the capture begins, and result receives the final
 * metadata, or null on failure.
 */
package com.prinonex.hunter.lab

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock
import kotlinx.coroutines.CompletableDeferred

class CaptureCompletionCallback(
	private val started: CompletableDeferred<Long>,
	private val result: CompletableDeferred<TotalCaptureResult?>,
) : CameraCaptureSession.CaptureCallback() {
	override fun onCaptureStarted(
		s: CameraCaptureSession,
		r: CaptureRequest,
		ts: Long,
		frame: Long,
	) {
		// Records the host clock when the callback runs, not the sensor timestamp ts, and complete
		// ignores repeats, so only the first start counts.
		started.complete(SystemClock.elapsedRealtime())
	}

	override fun onCaptureCompleted(
		s: CameraCaptureSession,
		r: CaptureRequest,
		res: TotalCaptureResult,
	) {
		// The first completion wins, so a later failure callback cannot replace this result.
		result.complete(res)
	}

	// A failed capture yields a null result.
	override fun onCaptureFailed(
		s: CameraCaptureSession,
		r: CaptureRequest,
		f: CaptureFailure,
	) {
		result.complete(null)
	}
}
