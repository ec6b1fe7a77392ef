/*
 * Suspends until the capture result arrives, where null means onCaptureFailed completed it.
 */
package com.prinonex.hunter.lab

import android.hardware.camera2.TotalCaptureResult
import kotlinx.coroutines.CompletableDeferred

suspend fun awaitCaptureResult(result: CompletableDeferred<TotalCaptureResult?>): TotalCaptureResult? {
	return result.await()
}
