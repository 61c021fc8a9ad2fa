/*
 * Suspends until the upload access-point wait settles and returns its true, false or null result.
 */
package com.alvivio.bajiapp

import kotlinx.coroutines.CompletableDeferred

internal class UploadApOkWait(private val done: CompletableDeferred<Boolean?>) {
    suspend operator fun invoke(): Boolean? {
        return done.await()
    }
}
