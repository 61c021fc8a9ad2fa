/*
 * Bounded, reported wait on a Boolean deferred; onCallbackArrived runs only after await yields, so
 * it is skipped when no completion arrives.
 */
package com.alvivio.bajiapp.ble

import kotlinx.coroutines.CompletableDeferred

suspend fun CompletableDeferred<Boolean>.awaitNotifyCompleted(
    timeoutMs: Long,
    timeoutOwner: String,
    timeoutAction: String,
    onCallbackArrived: () -> Unit
): Boolean = withTimeoutAndReport(
    timeoutMs = timeoutMs,
    owner = timeoutOwner,
    action = timeoutAction
) {
    await().also { onCallbackArrived() }
}
