/*
 * Wraps MainActivity.closeTransferSession as a suspending call that ends a pick session.
 */
package com.alvivio.bajiapp

class PickSessionEndCoroutine(
    private val activity: MainActivity,
) {

    /**
     * Closes the session without a toast, unlike UploadSessionEndCoroutine.
     */
    suspend fun run() {
        activity.closeTransferSession()
    }
}
