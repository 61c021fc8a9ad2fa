package com.alvivio.bajiapp

import android.net.Uri
import com.alvivio.bajiapp.media.VideoConverter

/** Converts the video into the device payload, reporting conversion progress to the transfer UI. */
internal suspend fun MainActivity.convertVideoPayload(uri: Uri, res: Int, limits: VideoConverter.Limits, xfer: MainActivity.XferUi): ByteArray =
    VideoConverter.convert(this, uri, res, limits, AppPrefs.installRotation(this), VideoXferProgress(xfer))
