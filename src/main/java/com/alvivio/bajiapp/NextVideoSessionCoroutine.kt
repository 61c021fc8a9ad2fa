package com.alvivio.bajiapp

class NextVideoSessionCoroutine(
    private val activity: MainActivity,
) {

    /**
     * Closes the session without a toast, unlike VideoUploadEndCoroutine.
     */
    suspend fun run() {
        activity.closeTransferSession()
    }
}
