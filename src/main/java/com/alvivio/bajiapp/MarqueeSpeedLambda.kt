/*
 * Integer callback that sets the marquee item's speed from the given value and redraws the
 * preview.
 */
package com.alvivio.bajiapp

import android.widget.ImageView
import com.alvivio.bajiapp.media.MarqueeItem

class MarqueeSpeedLambda(
    private val item: MarqueeItem,
    private val preview: ImageView
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        // Offset of 40: input 0 gives speed 40, input 60 gives 100.
        item.speed = p + 40
        refreshMarqueePreview(preview, item)
    }

}
