/*
 * Resolves the video file of the first built-in item.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.media.BuiltinMedia
import java.io.File

/**
 * An empty list makes first() throw.
 */
internal fun MainActivity.homeBuiltinFirstVideo(items: List<BuiltinMedia.Item>): File? = BuiltinMedia.videoFile(this, items.first().id)
