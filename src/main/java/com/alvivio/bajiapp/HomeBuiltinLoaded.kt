package com.alvivio.bajiapp

import android.graphics.Bitmap
import com.alvivio.bajiapp.media.BuiltinMedia
import java.io.File

/**
 * The video file is null when the clip can't be copied, and the poster may be null.
 */
internal fun MainActivity.homeBuiltinLoaded(item: BuiltinMedia.Item): Pair<File?, Bitmap?> =
    BuiltinMedia.videoFile(this, item.id) to BuiltinMedia.posterBitmap(this, item.id)
