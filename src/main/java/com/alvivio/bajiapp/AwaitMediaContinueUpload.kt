/*
 * Suspends the caller until the supplied choice deferred completes, then returns that Boolean.
 */
package com.alvivio.bajiapp

import kotlinx.coroutines.CompletableDeferred

internal class AwaitMediaContinueUpload(private val choice: CompletableDeferred<Boolean>) {
    suspend operator fun invoke(): Boolean {
        return choice.await()
    }
}
