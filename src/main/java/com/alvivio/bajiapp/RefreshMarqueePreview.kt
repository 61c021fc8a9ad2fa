/*
 * Renders a marquee item to a bitmap with MarqueeRenderer and sets it on the given ImageView.
 */
package com.alvivio.bajiapp

import android.widget.ImageView
import com.alvivio.bajiapp.media.MarqueeItem
import com.alvivio.bajiapp.media.MarqueeRenderer

/** Redraws the compose dialog's still preview from [item]; the old bitmap is left to the GC. */
fun refreshMarqueePreview(preview: ImageView, item: MarqueeItem) {
    preview.setImageBitmap(MarqueeRenderer.previewBitmap(item))
}
