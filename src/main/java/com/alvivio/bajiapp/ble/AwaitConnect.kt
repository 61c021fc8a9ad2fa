/*
 * Suspends until something else completes this Boolean deferred, with the wait bounded by
 * withTimeoutAndReport and labelled with the caller's owner and action.
 */
package com.alvivio.bajiapp.ble

import kotlinx.coroutines.CompletableDeferred

// region ====================================== COMO OBTENER VALORES COMUNICADOS VIA CALLBACKS ====================================
suspend fun CompletableDeferred<Boolean>.awaitConnect(
    timeoutMs: Long,
    timeoutOwner: String,
    timeoutAction: String
): Boolean = withTimeoutAndReport(
    timeoutMs = timeoutMs,
    owner = timeoutOwner,
    action = timeoutAction
) {
    await()
}
