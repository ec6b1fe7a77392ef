/*
 * Turns camera-open callbacks into one coroutine result: the opened device on success, or an
 * exception after the device is closed on disconnect or error.
 */
package com.prinonex.hunter.lab

import android.hardware.camera2.CameraDevice
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class OpenCameraCallback(
	private val cont: CancellableContinuation<CameraDevice>,
) : CameraDevice.StateCallback() {
	override fun onOpened(camera: CameraDevice) {
		cont.resume(camera)
	}

	override fun onDisconnected(camera: CameraDevice) {
		camera.close()
		// The isActive check skips resuming when the continuation already finished or was
		// cancelled, because a disconnect can arrive after onOpened and a second resume would
		// throw.
		if (cont.isActive) cont.resumeWithException(IllegalStateException("camera disconnected"))
	}

	override fun onError(camera: CameraDevice, error: Int) {
		camera.close()
		// The camera2 error code is kept only in the exception message.
		if (cont.isActive) cont.resumeWithException(IllegalStateException("camera error $error"))
	}
}
