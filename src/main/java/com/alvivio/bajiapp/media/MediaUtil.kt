/*
 * Crops a bitmap to its centered square and resizes it to out by out pixels, optionally rotating
 * it by up to 45 degrees either way. Unrotated input takes one scale step. Rotated input is drawn
 * onto a black, supersampled canvas, halved repeatedly, then resized once more. Intermediate
 * bitmaps are recycled but src never is, and src itself comes back when it is already an out-sized
 * square and rotation is zero.
 */
package com.alvivio.bajiapp.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint

/**
 * 图片裁切与旋转工具。
 */
object MediaUtil {

    /** 中心裁切出最大正方形 → 缩至 [out] 像素（不旋转） */
    fun centerCropSquare(src: Bitmap, out: Int): Bitmap = centerCropSquare(src, out, 0f)

    /**
     * 中心裁切出最大正方形 → 按 [rotationDeg]（度，顺时针，clamp 到 ±45）旋转 → 缩至 [out] 像素。
     *
     * 先用 [SUPERSAMPLE] 倍超采样画旋转图，再逐级 2:1 下采样到目标；
     * 下采样用双线性滤波，角落是黑色（不透明）而非透明。
     * rotationDeg == 0 时走快速路径（直接 scale，不旋转不超采样）。
     */
    fun centerCropSquare(src: Bitmap, out: Int, rotationDeg: Float): Bitmap {
        // Example: 400x300 gives side 300, cropX 50 and cropY 0.
        val side = minOf(src.width, src.height)
        val cropX = (src.width - side) / 2
        val cropY = (src.height - side) / 2
        val cropped = if (cropX == 0 && cropY == 0 && side == src.width && side == src.height) src
        else Bitmap.createBitmap(src, cropX, cropY, side, side)

        // The angle is clamped first, so 60 becomes 45, and the fast path is taken only when the
        // clamped angle is exactly zero.
        val rot = rotationDeg.coerceIn(ROTATION_MIN_DEG, ROTATION_MAX_DEG)
        if (rot == 0f) {
            // Checking the width alone is enough because cropped is square.
            val scaled = if (cropped.width == out) cropped else Bitmap.createScaledBitmap(cropped, out, out, true)
            if (scaled !== cropped && cropped !== src) cropped.recycle()
            return scaled
        }

        // 超采样到至少 out*SUPERSAMPLE，旋转时角落填黑（不透明兜底）
        val superSize = maxOf(cropped.width, out * SUPERSAMPLE)
        var big = Bitmap.createBitmap(superSize, superSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(big)
        // The black fill covers the corners that rotation exposes, so the output is opaque.
        canvas.drawColor(Color.BLACK)
        val scale = superSize.toFloat() / cropped.width
        // Each post step applies after the earlier ones: move the center to the origin, scale so
        // the unrotated square fills the canvas, rotate about the origin, then move it to the
        // canvas center.
        val m = Matrix().apply {
            postTranslate(-cropped.width / 2f, -cropped.height / 2f) // 中心移原点
            postScale(scale, scale)
            postRotate(rot)
            postTranslate(superSize / 2f, superSize / 2f)            // 移回中心
        }
        canvas.drawBitmap(cropped, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        if (cropped !== src) cropped.recycle()

        // 逐级 2:1 双线性下采样到目标
        while (big.width >= out * 2) {
            val half = Bitmap.createScaledBitmap(big, big.width / 2, big.height / 2, true)
            if (half !== big) big.recycle()
            big = half
        }
        val result = if (big.width == out) big else Bitmap.createScaledBitmap(big, out, out, true)
        if (result !== big) big.recycle()
        return result
    }

    /** 旋转角度上限（度） */
    const val ROTATION_MAX_DEG = 45f
    /** 旋转角度下限（度） */
    const val ROTATION_MIN_DEG = -45f
    /** 十分度上限 */
    const val ROTATION_MAX_TENTHS = 450
    /** 十分度下限 */
    const val ROTATION_MIN_TENTHS = -450
    /** 旋转时超采样倍数 */
    const val SUPERSAMPLE = 3

}
