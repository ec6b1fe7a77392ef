/*
 * Turns camera2 session configuration callbacks into one suspended result: the caller resumes with
 * the configured session, or gets an IllegalStateException if configuration fails.
 */
package com.prinonex.hunter.lab

import android.hardware.camera2.CameraCaptureSession
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class SessionConfigCallback(
	private val cont: CancellableContinuation<CameraCaptureSession>,
) : CameraCaptureSession.StateCallback() {
	override fun onConfigured(session: CameraCaptureSession) {
		cont.resume(session)
	}

	override fun onConfigureFailed(session: CameraCaptureSession) {
		// The failed session is not passed on, so the caller sees only the exception.
		cont.resumeWithException(IllegalStateException("session configure failed"))
	}
}
