package com.alvivio.bajiapp.media

import android.util.LruCache
import java.io.File

/**
 * In-memory cache for decoded preview clips (bounded by [maxCacheBytes]) so the same `.bmjp`
 * file is not re-decoded every time.
 */
object PreviewClipCache {

    /** Minimum time each frame is shown; the stride is raised so frames last at least this long. */
    const val MIN_DISPLAY_DELAY_MS = 33L

    private val maxCacheBytes = (Runtime.getRuntime().maxMemory() / 16L).coerceIn(4L * 1024 * 1024, 24L * 1024 * 1024)
        .toInt()

    private val cache = object : LruCache<String, BmjpPreview.Clip>(maxCacheBytes) {
        override fun sizeOf(key: String, value: BmjpPreview.Clip): Int =
            value.frames.sumOf { it.size }
    }

    /**
     * Length and modification time make a rewritten file miss old entries.
     */
    private fun keyOf(file: File, maxFrames: Int, stride: Int): String =
        "${file.absolutePath}|${file.length()}|${file.lastModified()}|$maxFrames|$stride"

    fun load(file: File, maxFrames: Int, stride: Int = 1): BmjpPreview.Clip? {
        val key = keyOf(file, maxFrames, stride)
        cache.get(key)?.let { return it }
        val delay = BmjpPreview.frameDelayMs(file) ?: return null
        val safeStride = stride.coerceAtLeast(1)
        // Ceiling division: with a 10 ms frame delay, (33 + 9) / 10 = 4, so every fourth frame is
        // kept and each shows for 40 ms.
        val minStrideForDisplay = ((MIN_DISPLAY_DELAY_MS + delay - 1) / delay).toInt().coerceAtLeast(1)
        val effectiveStride = maxOf(safeStride, minStrideForDisplay)
        val clip = BmjpPreview.load(file, maxFrames, effectiveStride) ?: return null
        val bytes = clip.frames.sumOf { it.size }
        // A clip larger than the whole budget is not cached, because putting it would evict every
        // other entry.
        if (bytes <= maxCacheBytes) cache.put(key, clip)
        return clip
    }

    fun clear() {
        cache.evictAll()
    }
}
