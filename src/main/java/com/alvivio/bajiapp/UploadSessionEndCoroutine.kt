/*
 * Ends an upload session for the given activity; run suspends, so offerAnotherUpload calls it from
 * within its own coroutine when the user declines another upload.
 */
package com.alvivio.bajiapp

class UploadSessionEndCoroutine(
    private val activity: MainActivity,
) {

    /**
     * Session closes first; the toast reports that continuous upload has ended.
     */
    suspend fun run() {
        activity.closeTransferSession()
        activity.toast(activity.getString(R.string.m_continuous_upload_ended))
    }
}
