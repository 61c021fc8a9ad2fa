/*
 * Integer callback that sets the marquee item's font size from the given value and redraws the
 * preview.
 */
package com.alvivio.bajiapp

import android.widget.ImageView
import com.alvivio.bajiapp.media.MarqueeItem

class MarqueeFontSizeLambda(
    private val item: MarqueeItem,
    private val preview: ImageView
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        // Offset of 200: input 0 gives size 200, input 50 gives 250.
        item.fontSize = p + 200
        refreshMarqueePreview(preview, item)
    }

}
