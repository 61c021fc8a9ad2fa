/*
 * Both public methods go through decode. It reads the image bounds in one pass, picks a
 * power-of-two sample size and then decodes in a second pass. loadAsJpeg runs on the IO dispatcher
 * and measures the shorter side against the target resolution. It then rotates the bitmap, has
 * MediaUtil cut the centre square and compresses that to JPEG at quality 90, recycling each bitmap
 * as soon as it is replaced. loadPreviewBitmap measures the longer side against 1080 px.
 */
package com.alvivio.bajiapp.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import com.alvivio.bajiapp.LocalizedError
import com.alvivio.bajiapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/** Decodes picked photos: a sampled preview, and the square JPEG that goes to the badge. */
object ImagePipeline {

    private const val PREVIEW_MAX_SIDE = 1080
    private const val JPEG_QUALITY = 90

    /**
     * Turns the photo by [rotationDeg] (the preview's quarter turns), then crops the centre square
     * at [res] px with the install rotation. Returns the JPEG and that square bitmap.
     */
    suspend fun loadAsJpeg(
        context: Context,
        uri: Uri,
        res: Int,
        rotationDeg: Int,
        installRotationDeg: Float,
    ): Pair<ByteArray, Bitmap> = withContext(Dispatchers.IO) {
        // Sampling by the shorter side keeps it at least res px before the crop: a 3000x4000 photo
        // with res 480 goes 1500 and 750, stops at 375, and decodes at sample 4 as 750x1000.
        val src = decode(context, uri, res) { w, h -> minOf(w, h) }
            ?: throw LocalizedError(R.string.r_cannot_decode_image, arrayOf(), "无法解码图片")
        // Any multiple of 360, including 0, skips the copy; the final true asks for filtered,
        // smoothed pixels.
        val turned = if (rotationDeg % 360 == 0) src else Bitmap.createBitmap(
            src, 0, 0, src.width, src.height, Matrix().apply { postRotate(rotationDeg.toFloat()) }, true,
        )
        // Replaced bitmaps are recycled right away, but never the returned one; the identity check
        // also covers centerCropSquare returning its own input.
        if (turned !== src) src.recycle()
        val square = MediaUtil.centerCropSquare(turned, res, installRotationDeg)
        if (square !== turned) turned.recycle()
        val out = ByteArrayOutputStream()
        // A false result from compress throws IllegalStateException through check.
        check(square.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) { "JPEG 压缩失败" }
        // The square bitmap is handed back unrecycled, so the caller owns it.
        out.toByteArray() to square
    }

    /** The photo sampled down so its longer side stays at or just above 1080 px. */
    fun loadPreviewBitmap(context: Context, uri: Uri): Bitmap? =
        decode(context, uri, PREVIEW_MAX_SIDE) { w, h -> maxOf(w, h) }

    /**
     * Decodes with the largest power-of-two sample that keeps the [side] measure at least
     * [target] px; for example a 4000 px side with target 1080 decodes at a sample of 2.
     */
    private fun decode(context: Context, uri: Uri, target: Int, side: (Int, Int) -> Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // A stream that cannot be opened or is not an image leaves the bounds unset, so the result
        // is null, which loadAsJpeg turns into a LocalizedError.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val measured = side(opts.outWidth, opts.outHeight)
        var sample = 1
        // A side under twice the target keeps sample 1; a 1500 px side with target 1080 decodes at
        // full size.
        while (measured / (sample * 2) >= target) sample *= 2
        opts.inJustDecodeBounds = false
        opts.inSampleSize = sample
        // The stream is opened again because the bounds pass has used up the first one.
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }
}
