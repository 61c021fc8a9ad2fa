/*
 * Log.w takes owner as the tag and the action as the message prefix; with timeoutMs 5000 the line
 * ends "no callback within 5000 ms". Rethrowing keeps withTimeout's cancellation behaviour for the
 * caller.
 */
package com.alvivio.bajiapp.ble

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Runs [block] within [timeoutMs]. A timeout is logged with its owner and action, then the
 * TimeoutCancellationException goes on to the caller.
 */
suspend fun <T> withTimeoutAndReport(
    timeoutMs: Long,
    owner: String,
    action: String,
    block: suspend CoroutineScope.() -> T
): T = try {
    withTimeout(timeoutMs, block)
} catch (e: TimeoutCancellationException) {
    Log.w(owner, "$action: no callback within $timeoutMs ms")
    throw e
}
