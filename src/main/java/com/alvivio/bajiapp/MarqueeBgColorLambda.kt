/*
 * Callback that stores the given hex string as the marquee item's background color, then redraws
 * the preview from the item.
 */
package com.alvivio.bajiapp

import android.widget.ImageView
import com.alvivio.bajiapp.media.MarqueeItem

class MarqueeBgColorLambda(
    private val item: MarqueeItem,
    private val preview: ImageView
) : (String) -> Unit {
    override fun invoke(hex: String) {
        item.bgColorHex = hex
        refreshMarqueePreview(preview, item)
    }

}
