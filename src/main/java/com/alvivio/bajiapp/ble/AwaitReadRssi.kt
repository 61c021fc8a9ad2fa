/*
 * Waits on the nullable Int deferred only as a signal: the awaited value is discarded and Unit
 * returned, with onCallbackArrived called afterwards.
 */
package com.alvivio.bajiapp.ble

import kotlinx.coroutines.CompletableDeferred

suspend fun CompletableDeferred<Int?>.awaitReadRssi(
    timeoutMs: Long,
    timeoutOwner: String,
    timeoutAction: String,
    onCallbackArrived: () -> Unit
) {
    withTimeoutAndReport(
        timeoutMs = timeoutMs,
        owner = timeoutOwner,
        action = timeoutAction
    ) {
        await()
        onCallbackArrived()
    }
}
