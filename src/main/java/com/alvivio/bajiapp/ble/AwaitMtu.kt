/*
 * Waits for an Int deferred without the reporting wrapper; withTimeoutOrNull gives null once
 * timeoutMs elapses first.
 */
package com.alvivio.bajiapp.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

suspend fun CompletableDeferred<Int>.awaitMtu(timeoutMs: Long): Int? {
    return withTimeoutOrNull(timeoutMs) { await() }
}
