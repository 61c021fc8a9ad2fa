/*
 * Returns the converted video payload paired with the Boolean from sendVideoChannel, running the
 * conversion on the IO dispatcher while the channel call proceeds as a sibling coroutine.
 */
package com.alvivio.bajiapp

import android.net.Uri
import com.alvivio.bajiapp.media.VideoConverter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Transcode the video in parallel with preparing the transfer channel. */
internal suspend fun MainActivity.prepareVideo(
    uri: Uri,
    res: Int,
    limits: VideoConverter.Limits,
    xfer: MainActivity.XferUi,
): Pair<ByteArray, Boolean> = coroutineScope {
    val channelDeferred = async { sendVideoChannel() }
    try {
        val payload = withContext(Dispatchers.IO) { convertVideoPayload(uri, res, limits, xfer) }
        payload to channelDeferred.await()
    } catch (t: Throwable) {
        // Stops the channel work before the error propagates to the caller.
        channelDeferred.cancel()
        throw t
    }
}
