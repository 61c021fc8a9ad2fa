package com.alvivio.bajiapp

class NextImageSessionCoroutine(
    private val activity: MainActivity,
) {

    /**
     * Closes the session without a toast, unlike ImageUploadEndCoroutine.
     */
    suspend fun run() {
        activity.closeTransferSession()
    }
}
