/*
 * Suspends until the deferred Long and Double pair is completed.
 */
package com.prinonex.hunter.lab

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitLuma(luma: CompletableDeferred<Pair<Long, Double>>): Pair<Long, Double> {
	return luma.await()
}
