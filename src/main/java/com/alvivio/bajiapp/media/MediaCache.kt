/*
 * Keeps per-device, per-media-id files in an app-private "media_cache" folder under filesDir: raw
 * bmjp animation bytes, full images, a kind marker and JPEG posters, plus small thumbnails in a
 * flat cacheDir folder. Device keys are turned into folder names. The older layouts (the same root
 * under cacheDir, and the flat thumbs folder) are read as fallbacks, merged into the persistent
 * root by migrateToStableDeviceKey, and included by totalBytes and clearAll. Save methods write
 * the bytes first, then derive posters by decoding, downscaling and recompressing. posterBitmap
 * rebuilds a missing video poster on demand. Builtin ids are routed to BuiltinMedia.
 */
package com.alvivio.bajiapp.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

object MediaCache {
    private const val ROOT = "media_cache"
    private const val VIDEO_POSTER_V3 = "poster_representative_v3.jpg"
    private const val LEGACY_VIDEO_POSTER = "poster_mid.jpg"
    private const val LEGACY_THUMBS = "thumbs"

    /**
     * Prefers the address, trimmed and upper-cased, so one address in any letter case gives one
     * key; for example " aa:bb " gives "AA:BB". Otherwise it uses the trimmed name, and returns
     * null when both are null or blank.
     */
    internal fun stableDeviceKey(address: String?, fallbackName: String?): String? =
        address?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
            ?: fallbackName?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Null or blank becomes "default", and each character other than a letter, digit, dot,
     * underscore or hyphen becomes an underscore, so "AA:BB" gives "AA_BB" and both "a:b" and
     * "a/b" map to the folder "a_b".
     */
    internal fun safeDeviceKey(deviceKey: String?): String {
        val raw = deviceKey?.trim().orEmpty().ifEmpty { "default" }
        return raw.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }

    private fun persistentRoot(context: Context): File = File(context.filesDir, ROOT)

    private fun legacyCacheRoot(context: Context): File = File(context.cacheDir, ROOT)

    /**
     * The folder is created on every call, so mediaDir and every file getter built on it hand back
     * paths whose parent directory exists.
     */
    private fun deviceRoot(context: Context, deviceKey: String?): File =
        File(persistentRoot(context), safeDeviceKey(deviceKey)).also { it.mkdirs() }

    /** 某个设备下某个媒体 ID 的缓存目录。 */
    fun mediaDir(context: Context, deviceName: String?, id: Long): File =
        File(deviceRoot(context, deviceName), id.toString()).also { it.mkdirs() }

    /** 图库海报图。 */
    fun posterFile(context: Context, deviceName: String?, id: Long): File =
        File(mediaDir(context, deviceName, id), "poster.jpg")

    /** 视频代表帧。 */
    private fun videoPosterFile(context: Context, deviceName: String?, id: Long): File =
        File(mediaDir(context, deviceName, id), VIDEO_POSTER_V3)

    private fun legacyVideoPosterFile(context: Context, deviceName: String?, id: Long): File =
        File(mediaDir(context, deviceName, id), LEGACY_VIDEO_POSTER)

    /** 动画原始 bmjp 二进制。 */
    fun videoFile(context: Context, deviceName: String?, id: Long): File =
        File(mediaDir(context, deviceName, id), "video.bmjp")

    fun imageFile(context: Context, deviceName: String?, id: Long): File =
        File(mediaDir(context, deviceName, id), "image.jpg")

    /** 旧版平铺缩略图目录（按 id 命名的缩略图）。 */
    fun thumbDir(context: Context): File = File(context.cacheDir, LEGACY_THUMBS).also { it.mkdirs() }

    /** 总字节数（不按设备区分，是 App 占用的总存储）。 */
    fun totalBytes(context: Context): Long {
        // Adds up the sizes of all regular files under the current root, the older cacheDir root
        // and the flat thumbnail folder; a root that does not exist contributes zero.
        val roots = listOf(persistentRoot(context), legacyCacheRoot(context), File(context.cacheDir, LEGACY_THUMBS))
        return roots.filter { it.exists() }.sumOf { root ->
            root.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
        }
    }

    fun clearAll(context: Context) {
        // A failure on one root is swallowed so the remaining roots are still deleted.
        listOf(persistentRoot(context), legacyCacheRoot(context), File(context.cacheDir, LEGACY_THUMBS)).forEach { root ->
            runCatching { root.deleteRecursively() }
        }
    }

    fun migrateToStableDeviceKey(
        context: Context,
        stableKey: String?,
        legacyAliases: Collection<String?>,
    ) {
        // A null or blank stable key ends migration before any folder is created or moved.
        val stable = stableKey?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val target = deviceRoot(context, stable)
        // The set keeps insertion order and drops duplicate aliases, so each folder name is
        // visited once per root.
        val aliases = linkedSetOf(stable)
        legacyAliases.forEach { alias ->
            alias?.trim()?.takeIf { it.isNotEmpty() }?.let { aliases += it }
        }

        // The older cacheDir root is merged before the filesDir root. In the filesDir root, the
        // stable key's own folder resolves to the target and is skipped.
        listOf(legacyCacheRoot(context), persistentRoot(context)).forEach { root ->
            aliases.forEach { alias ->
                val source = File(root, safeDeviceKey(alias))
                if (source.absolutePath != target.absolutePath && source.exists()) {
                    mergeDirectory(source, target)
                }
            }
        }
    }

    /**
     * If the destination is missing, a single rename moves the whole tree. Otherwise subfolders
     * are merged recursively and files are moved one by one.
     */
    internal fun mergeDirectory(source: File, destination: File) {
        if (!source.exists()) return
        if (!destination.exists() && source.renameTo(destination)) return
        destination.mkdirs()
        source.listFiles()?.forEach { child ->
            val target = File(destination, child.name)
            when {
                child.isDirectory -> mergeDirectory(child, target)
                // When the destination already has a file of that name, the destination copy is
                // kept and the source copy is discarded.
                target.exists() -> child.delete()
                !child.renameTo(target) -> runCatching {
                    // Rename failed, so the file is copied instead. The source copy is deleted
                    // only when the lengths match, which keeps the original after a partial copy;
                    // exceptions from copyTo are caught.
                    child.copyTo(target)
                    if (target.length() == child.length()) child.delete()
                }
            }
        }
        // Deleting a directory only succeeds when it is empty, so the source stays behind if any
        // child could not be moved.
        source.delete()
    }

    /** 直接加载一张海报图，没缓存返回 null。 */
    fun posterBitmap(context: Context, deviceName: String?, id: Long): Bitmap? {
        if (BuiltinMedia.isBuiltin(id)) {
            return BuiltinMedia.posterBitmap(context, id)
        }
        val videoFile = videoFile(context, deviceName, id)
        // A video file longer than 24 bytes selects the representative-frame poster; otherwise the
        // plain poster path is used. cachedVideoFile uses the same 24-byte threshold.
        val videoPoster = if (videoFile.exists() && videoFile.length() > 24L) {
            videoPosterFile(context, deviceName, id)
        } else {
            posterFile(context, deviceName, id)
        }
        // Whichever poster path was chosen is missing but a video exists, so the frame is
        // extracted, saved at no more than 512 px and recycled, then read back from disk below. If
        // extraction or decoding gives null, nothing is written.
        if (!videoPoster.exists() && videoFile.exists()) {
            BmjpPreview.representativeFrame(videoFile)
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                .also { bitmap ->
                    savePosterBitmap(videoPoster, bitmap)
                    bitmap?.recycle()
                }
        }
        if (videoPoster.exists()) {
            BitmapFactory.decodeFile(videoPoster.absolutePath)?.let { return it }
        }
        // Fallback order: the chosen poster, then the older mid poster (only while a video file
        // exists), then the flat thumbnail named by id.
        if (videoFile.exists()) {
            legacyVideoPosterFile(context, deviceName, id).takeIf { it.exists() }?.let { legacy ->
                BitmapFactory.decodeFile(legacy.absolutePath)?.let { return it }
            }
        }
        // 旧版兼容：按 id 平铺的缩略图
        val legacy = File(thumbDir(context), "$id.jpg")
        if (legacy.exists()) return runCatching { BitmapFactory.decodeFile(legacy.absolutePath) }.getOrNull()
        return null
    }

    /** 视频预览：返回缓存的 bmjp 文件，没缓存返回 null。 */
    fun cachedVideoFile(context: Context, deviceName: String?, id: Long): File? {
        if (BuiltinMedia.isBuiltin(id)) return BuiltinMedia.videoFile(context, id)
        val f = videoFile(context, deviceName, id)
        // A file of 24 bytes or fewer counts as not cached.
        return f.takeIf { it.exists() && it.length() > 24L }
    }

    /** 保存静态图作为图库和海报，并在旧版缩略图目录额外存一份缩略图。 */
    fun saveImage(context: Context, deviceName: String?, id: Long, jpeg: ByteArray) {
        // The full JPEG is stored twice, as the image and as the poster, without re-encoding; only
        // the thumbnail is decoded.
        val dir = mediaDir(context, deviceName, id)
        File(dir, "kind.txt").writeText("image")
        imageFile(context, deviceName, id).writeBytes(jpeg)
        posterFile(context, deviceName, id).writeBytes(jpeg)
        // If decoding fails, only the thumbnail is skipped, because the image and poster are
        // already on disk.
        val bmp = decodeSampled(jpeg, 480) ?: return
        try { saveLegacyThumb(context, id, bmp) } finally { bmp.recycle() }
    }

    /**
     * Reads only the dimensions first, then doubles the sample size while the longest side divided
     * by it is still above twice reqMax. For example, 4000 px with reqMax 480 gives 8, which
     * decodes to about 500 px. Unreadable bounds leave the sample at 1.
     */
    private fun decodeSampled(bytes: ByteArray, reqMax: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        val sample = run {
            val maxDim = maxOf(opts.outWidth, opts.outHeight)
            var s = 1
            while (maxDim / s > reqMax * 2) s *= 2
            s
        }
        val real = BitmapFactory.Options().apply { inSampleSize = sample }
        return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real) }.getOrNull()
    }

    /** 保存动画（bmjp 字节） */
    fun saveVideo(context: Context, deviceName: String?, id: Long, bmjp: ByteArray) {
        val dir = mediaDir(context, deviceName, id)
        File(dir, "kind.txt").writeText("video")
        videoFile(context, deviceName, id).writeBytes(bmjp)

        // The poster and the thumbnail are both made from this one decoded frame. A null frame
        // writes neither, but the bmjp bytes and the kind marker are still stored.
        val frame = BmjpPreview.representativeFrame(bmjp)
        val bmp = frame?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        try {
            savePosterBitmap(videoPosterFile(context, deviceName, id), bmp)
            saveLegacyThumb(context, id, bmp)
        } finally {
            // The bitmap is recycled only after both saves, because both of them read it.
            bmp?.recycle()
        }
    }

    /** 删除某个设备下指定 id 的所有缓存。 */
    fun delete(context: Context, deviceName: String?, ids: Collection<Long>) {
        for (id in ids) {
            // Builtin media has no cache folder here, so it is skipped. A failure for one id does
            // not stop the rest.
            if (BuiltinMedia.isBuiltin(id)) continue
            runCatching { mediaDir(context, deviceName, id).deleteRecursively() }
            runCatching { File(thumbDir(context), "$id.jpg").delete() }
        }
    }

    /** 删除本地不在 [validIds] 中的媒体缓存。 */
    fun prune(context: Context, deviceName: String?, validIds: Set<Long>) {
        // deviceRoot creates the device folder if it is missing. Only entries whose names parse as
        // a number are candidates, and the flat thumbnail folder is not touched.
        deviceRoot(context, deviceName).listFiles()?.forEach {
            val id = it.name.toLongOrNull() ?: return@forEach
            if (id !in validIds) runCatching { it.deleteRecursively() }
        }
    }

    // ── 内部 helpers ─────────────────────────────────────────────────────────

    private fun saveLegacyThumb(context: Context, id: Long, bmp: Bitmap?) {
        // Thumbnails are capped at 240 px, while posters default to 512 px.
        savePosterBitmap(File(thumbDir(context), "$id.jpg"), bmp, max = 240)
    }

    /**
     * A null bitmap writes nothing. Write errors are swallowed, which can leave no file or a
     * partial one.
     */
    private fun savePosterBitmap(file: File, bmp: Bitmap?, max: Int = 512) {
        bmp ?: return
        val scaled = scaleToMax(bmp, max)
        runCatching {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 82, it) }
        }
        // Only the scaled copy made here is recycled; the input bitmap stays with the caller.
        if (scaled !== bmp) scaled.recycle()
    }

    private fun scaleToMax(src: Bitmap, max: Int): Bitmap {
        val w = src.width
        val h = src.height
        if (w <= max && h <= max) return src
        // The longer side is scaled to max and the aspect ratio is kept, so 1024x768 with max 512
        // gives a scale of 0.5 and a 512x384 result. Each side is kept at 1 px or more.
        val scale = max / (if (w >= h) w else h).toFloat()
        return Bitmap.createScaledBitmap(src, (w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), true)
    }
}
