package com.alvivio.bajiapp

/**
 * Any exception from closeTransferSession goes straight to the caller.
 */
suspend fun closeSessionFromPreview1(activity: MainActivity) {
    activity.closeTransferSession()
}
