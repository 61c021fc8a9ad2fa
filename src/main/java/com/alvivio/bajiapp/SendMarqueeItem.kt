/*
 * Suspending wrapper that lets callers send one marquee item through sendMarqueeFlow.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.media.MarqueeItem

internal suspend fun MainActivity.sendMarqueeItem(item: MarqueeItem) {
    sendMarqueeFlow(item)
}
