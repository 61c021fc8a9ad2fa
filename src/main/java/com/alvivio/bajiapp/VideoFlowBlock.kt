/*
 * Packages the video send for one URI as a suspend block that runs when invoked.
 */
package com.alvivio.bajiapp

import android.net.Uri

class VideoFlowBlock(
    private val activity: MainActivity,
    private val uri: Uri,
) : suspend () -> Unit {

    override suspend fun invoke() {
        activity.sendVideoFlow(uri)
    }
}
