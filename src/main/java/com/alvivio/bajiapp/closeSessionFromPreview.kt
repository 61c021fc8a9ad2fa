/*
 * Used by the image preview to end a kept-open session when the preview is cancelled.
 */
package com.alvivio.bajiapp

/**
 * Any exception from closeTransferSession goes straight to the caller.
 */
suspend fun closeSessionFromPreview(activity: MainActivity) {
    activity.closeTransferSession()
}
