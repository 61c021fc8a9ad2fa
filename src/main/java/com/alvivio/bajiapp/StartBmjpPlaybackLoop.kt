/*
 * Shows a BMJP file in an ImageView, and the large flag chooses between a one-shot still and a
 * timed frame loop. Loading and decoding run on the IO and Default dispatchers. View updates run
 * back on the caller's dispatcher. In the loop, the frame index comes from time elapsed since
 * start, so a slow decode skips frames rather than slowing playback. The loop stops only when the
 * scope is cancelled.
 */
package com.alvivio.bajiapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.widget.ImageView
import com.alvivio.bajiapp.media.BmjpPreview
import com.alvivio.bajiapp.media.PreviewClipCache
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** BMJP 재생: 작은 미리보기는 대표 프레임 한 장, 큰 미리보기만 프레임 루프. bitmap 버퍼 재사용. */
internal suspend fun CoroutineScope.startBmjpPlaybackLoop(
    large: Boolean,
    imageView: ImageView,
    file: File,
    activity: MainActivity,
) {
    if (large) {
        // If the cache returns no clip, nothing is shown and the function ends.
        val clip = withContext(Dispatchers.IO) {
            PreviewClipCache.load(file, activity.PREVIEW_MAX_FRAMES, activity.PREVIEW_STRIDE)
        } ?: return

        if (!isActive) return

        // Decodes rotate through three slots, so the slot written next always differs from the
        // bitmap now on the view.
        val pool = arrayOfNulls<Bitmap>(3)
        var slotIndex = 0
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
            inMutable = true
        }

        val playbackStartMs = SystemClock.elapsedRealtime()
        var lastRenderedFrame = -1
        while (isActive) {
            val elapsed = SystemClock.elapsedRealtime() - playbackStartMs
            // Example: with delayMs 100, 350 ms elapsed and 3 frames, totalTicks is 3 and the
            // frame is 3 % 3 = 0.
            val totalTicks = elapsed / clip.delayMs
            val currentFrame = (totalTicks % clip.frames.size).toInt()
            // The same frame is not decoded again. The loop sleeps until the next tick instead,
            // which in the example is 400 - 350 = 50 ms.
            if (currentFrame == lastRenderedFrame) {
                val nextTickTime = (totalTicks + 1) * clip.delayMs
                val sleepMs = (nextTickTime - (SystemClock.elapsedRealtime() - playbackStartMs))
                    .coerceIn(1, clip.delayMs)
                delay(sleepMs)
                continue
            }

            val frame = clip.frames[currentFrame]
            val bmp = withContext(Dispatchers.Default) {
                options.inBitmap = pool[slotIndex]
                try {
                    BitmapFactory.decodeByteArray(frame, 0, frame.size, options)
                } catch (e: IllegalArgumentException) {
                    options.inBitmap = null
                    BitmapFactory.decodeByteArray(frame, 0, frame.size, options)
                }
            }
            // The scope may be cancelled during decoding. In that case the view is left untouched.
            if (!isActive) return
            if (bmp != null) {
                pool[slotIndex] = bmp
                slotIndex = (slotIndex + 1) % pool.size
                imageView.setImageBitmap(bmp)
                imageView.invalidate()
            }
            // This is set even when decoding fails, so a bad frame is not retried until the index
            // moves on.
            lastRenderedFrame = currentFrame

            val nextTickTime = (totalTicks + 1) * clip.delayMs
            val sleepMs = (nextTickTime - (SystemClock.elapsedRealtime() - playbackStartMs))
                .coerceIn(1, clip.delayMs)
            delay(sleepMs)
        }
    } else {
        val still = withContext(Dispatchers.IO) { BmjpPreview.representativeFrame(file) } ?: return
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
            // This halves width and height, since a small preview needs less detail.
            inSampleSize = 2
        }
        val bitmap = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(still, 0, still.size, options)
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        }
    }
}
