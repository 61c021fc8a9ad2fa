/*
 * Returns the ByteArray? handed to complete(), null included, after calling onCallbackArrived; the
 * wait is bounded and reported like the other awaits.
 */
package com.alvivio.bajiapp.ble

import kotlinx.coroutines.CompletableDeferred

suspend fun CompletableDeferred<ByteArray?>.awaitReadValue(
    timeoutMs: Long,
    timeoutOwner: String,
    timeoutAction: String,
    onCallbackArrived: () -> Unit
): ByteArray? = withTimeoutAndReport(
    timeoutMs = timeoutMs,
    owner = timeoutOwner,
    action = timeoutAction
) {
    await().also { onCallbackArrived() }
}
