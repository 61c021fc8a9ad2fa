package com.alvivio.bajiapp

import android.graphics.Bitmap
import com.alvivio.bajiapp.media.MarqueeItem
import com.alvivio.bajiapp.media.MarqueeRenderer
import com.alvivio.bajiapp.media.VideoConverter

/** Renders the marquee frames and packs them into a BMJP blob; the frames are recycled afterwards. */
internal suspend fun MainActivity.renderMarqueeBlob(item: MarqueeItem, res: Int, limits: VideoConverter.Limits): ByteArray {
    val frames: List<Bitmap> = MarqueeRenderer.render(item, res)
    try {
        return VideoConverter.bmjpFromFrames(
            frames, limits, displayFps = MarqueeRenderer.RENDER_FPS, correctionDeg = AppPrefs.installRotation(this),
        )
    } finally {
        // Recycling in finally frees frame memory even when packing throws; frames are unusable
        // once this returns.
        for (f in frames) f.recycle()
    }
}
