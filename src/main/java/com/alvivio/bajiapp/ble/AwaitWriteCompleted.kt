/*
 * Bounded, reported wait for a Boolean write result; also runs onCallbackArrived on the value just
 * before returning it, never before await resumes.
 */
package com.alvivio.bajiapp.ble

import kotlinx.coroutines.CompletableDeferred

suspend fun CompletableDeferred<Boolean>.awaitWriteCompleted(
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
