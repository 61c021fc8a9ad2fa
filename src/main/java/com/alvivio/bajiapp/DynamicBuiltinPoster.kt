/*
 * Fetches a built-in item's poster bitmap by id, which may be null.
 */
package com.alvivio.bajiapp

import android.graphics.Bitmap
import com.alvivio.bajiapp.media.BuiltinMedia

internal fun MainActivity.dynamicBuiltinPoster(item: BuiltinMedia.Item): Bitmap? = BuiltinMedia.posterBitmap(this, item.id)
