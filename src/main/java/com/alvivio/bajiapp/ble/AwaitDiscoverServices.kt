/*
 * Same bounded wait as awaitConnect: the Boolean passed to complete() is returned, and timeouts
 * are reported under the given owner and action.
 */
package com.alvivio.bajiapp.ble

import kotlinx.coroutines.CompletableDeferred

suspend fun CompletableDeferred<Boolean>.awaitDiscoverServices(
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
