/*
 * Suspends until the deferred completes and returns its Boolean result.
 */
package com.alvivio.bajiapp

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitStarted(done: CompletableDeferred<Boolean>): Boolean = done.await()
