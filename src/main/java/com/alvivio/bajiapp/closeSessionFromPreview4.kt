package com.alvivio.bajiapp

/**
 * Any exception from closeTransferSession goes straight to the caller.
 */
suspend fun closeSessionFromPreview4(activity: MainActivity) {
    activity.closeTransferSession()
}
