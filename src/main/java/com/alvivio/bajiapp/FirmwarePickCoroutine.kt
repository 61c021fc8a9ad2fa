/*
 * Runs the firmware send for a picked URI inside the activity's runGuarded wrapper, through a
 * FirmwareFlowBlock.
 */
package com.alvivio.bajiapp

import android.net.Uri

class FirmwarePickCoroutine(
    private val activity: MainActivity,
    private val uri: Uri,
) {

    suspend fun run() {
        activity.runGuarded(
            FirmwareFlowBlock(activity, uri)
        )
    }
}
