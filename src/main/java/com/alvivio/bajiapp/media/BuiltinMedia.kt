/*
 * Serves a fixed set of bundled video clips and their poster thumbnails, and maps between app ids
 * and device ids. Clips are copied from app assets into a cache directory under a name built from
 * id, size and checksum, so a changed asset gets a new file and older copies for that id are
 * deleted. Posters are looked up first in an in-memory LRU cache, then as a JPEG on disk, and only
 * then decoded from the clip's middle frame, which needs the clip copied first. Both loaders
 * synchronize on the object, and posterBitmap calls videoFile while holding that same lock.
 */
package com.alvivio.bajiapp.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

object BuiltinMedia {
    private const val POSTER_MAX_SIDE = 240
    /**
     * Capacity is counted in bytes because sizeOf returns each bitmap's allocation size, so the
     * limit is about 8 MiB of posters however many there are.
     */
    private val posterMemoryCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            return value.allocationByteCount
        }
    }

    val items = listOf(
        Item(2147483905L, 1879048193L, "内置素材01", "480x480 / 30fps / 黑底", "builtin_emotions/builtin_01_video_1.bmjp", 924287L, 848524004L),
        Item(2147483906L, 1879048194L, "内置素材02", "480x480 / 30fps / 黑底", "builtin_emotions/builtin_02_video_2.bmjp", 1314866L, 2319942980L),
        Item(2147483907L, 1879048195L, "内置素材03", "480x480 / 30fps / 黑底", "builtin_emotions/builtin_03_video_3.bmjp", 766545L, 3009620826L),
        Item(2147483908L, 1879048196L, "内置素材04", "480x480 / 30fps / 黑底", "builtin_emotions/builtin_04_video_4.bmjp", 684754L, 462808193L),
        Item(2147483909L, 1879048197L, "内置素材05", "480x480 / 30fps / 黑底", "builtin_emotions/builtin_05_video_5.bmjp", 695392L, 2710302730L),
        Item(2147483910L, 1879048198L, "内置素材06", "480x480 / 30fps / 黑底", "builtin_emotions/builtin_06_rofl.bmjp", 871732L, 2147098666L),
        Item(2147483911L, 1879048199L, "内置素材07", "480x480 / 30fps / 黑底", "builtin_emotions/builtin_07_cursing.bmjp", 2280039L, 3585219364L),
        Item(2147483912L, 1879048200L, "内置素材08", "480x480 / 30fps / 黑底", "builtin_emotions/builtin_08_vomit.bmjp", 3184004L, 3085728774L),
        Item(2147483913L, 1879048201L, "内置素材09", "480x480 / 30fps / 黑底", "builtin_emotions/builtin_09_heart_face.bmjp", 1360297L, 2143701903L)
    )

    private val byId = items.associateBy { it.id }
    private val byDeviceId = items.associateBy { it.sdId }

    data class Item(
        val id: Long,
        val sdId: Long,
        val title: String,
        val subtitle: String,
        val assetPath: String,
        val size: Long,
        val crc32: Long
    )

    // Known items, or any id in the reserved builtin range.
    fun isBuiltin(id: Long): Boolean = byId.containsKey(id) || id >= 0x70000000L

    fun item(id: Long): Item? = byId[id]

    /**
     * Ids without a known item pass through unchanged, and appId does the reverse lookup by the
     * same rule.
     */
    fun deviceId(id: Long): Long = item(id)?.sdId ?: id

    fun appId(deviceId: Long): Long = byDeviceId[deviceId]?.id ?: deviceId

    private fun cacheKey(item: Item): String {
        // Example: id 5, size 10 and crc32 255 give the key "5_10_000000ff".
        val crc = item.crc32.toString(16).padStart(8, '0')
        return "${item.id}_${item.size}_$crc"
    }

    @Synchronized
    fun videoFile(context: Context, id: Long): File? {
        val item = item(id) ?: return null
        val cacheDir = File(context.cacheDir, "builtin_media").apply { if (!exists()) mkdirs() }
        val target = File(cacheDir, "${cacheKey(item)}.bmjp")
        // Cleanup runs before the existence check, so an older key's copy for this id is gone once
        // the current one is requested.
        deleteStaleFiles(cacheDir, id, target)
        // A file of the wrong length, such as one left by an interrupted copy, is rewritten from
        // the asset.
        if (!target.exists() || target.length() != item.size) {
            val copied = runCatching {
                context.assets.open(item.assetPath).use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                }
            }.isSuccess
            if (!copied) {
                // The partial file is removed before returning null.
                runCatching { target.delete() }
                return null
            }
        }
        // A file of 24 bytes or fewer yields null but is left on disk.
        return target.takeIf { it.exists() && it.length() > 24L }
    }

    @Synchronized
    fun posterBitmap(context: Context, id: Long): Bitmap? {
        val item = item(id) ?: return null
        val key = cacheKey(item)
        posterMemoryCache.get(key)?.let { return it }
        val dir = File(context.cacheDir, "builtin_posters").apply { if (!exists()) mkdirs() }
        val file = File(dir, "${key}_mid.jpg")
        deleteStaleFiles(dir, id, file)
        if (file.exists() && file.length() > 0L) {
            // A file that fails to decode falls through to regeneration from the clip.
            BitmapFactory.decodeFile(file.absolutePath)?.let {
                posterMemoryCache.put(key, it)
                return it
            }
        }
        val video = videoFile(context, id) ?: return null
        val encoded = BmjpPreview.middleFrame(video) ?: return null
        // Sample size 2 halves each side and RGB_565 uses two bytes per pixel, keeping the decode
        // small before scaling.
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
            inSampleSize = 2
        }
        val bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.size, options) ?: return null
        // Example: a 600x300 decode gives scale 0.4 and becomes 240x120; anything already within
        // 240 keeps scale 1 and is not copied.
        val scale = min(1f, POSTER_MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) {
            // coerceAtLeast(1) keeps very thin images from getting a zero side; the unscaled
            // original is recycled because only the scaled copy is kept.
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
                .also { bitmap.recycle() }
        } else {
            bitmap
        }
        // A failed disk write is ignored; the poster is still cached in memory and returned.
        runCatching { FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 82, it) } }
        posterMemoryCache.put(key, scaled)
        return scaled
    }

    // Removes legacy unkeyed files and older keyed variants for this id, keeping the current one.
    private fun deleteStaleFiles(dir: File, id: Long, keep: File) {
        dir.listFiles()?.forEach { file ->
            val isMain = file.name == "${id}.bmjp"
            val isPoster = file.name == "${id}_mid.jpg"
            // The underscore after the id keeps id 1 from matching files that belong to id 12.
            val isOldVariant = file.name.startsWith("${id}_") && file != keep
            if (isMain || isPoster || isOldVariant) runCatching { file.delete() }
        }
    }
}
