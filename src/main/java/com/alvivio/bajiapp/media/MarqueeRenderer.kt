package com.alvivio.bajiapp.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Renders a [MarqueeItem] into a seamless, repeatable frame loop.
 *
 * Every frame is derived from time since activation (effect `t` = frame / fps), so the
 * animation phase is continuous, and end-to-end continuity is forced by rendering whole loops
 * of the animation's natural period — the frame after the last one matches the first, so the
 * sequence loops seamlessly.
 */
object MarqueeRenderer {

    /** Render/replay frame rate. */
    const val RENDER_FPS = 20

    // Frame budget per animation.
    private const val MAX_FRAMES = 150
    /**
     * Short periods are repeated whole until they reach at least this many frames. For example, a
     * 10-frame period becomes 4 loops, or 40 frames.
     */
    private const val MIN_FRAMES = 36   // ~1.8 s at 20 fps

    /** Render the seamless frame loop at [side]×[side] pixels (480 by default). */
    fun render(item: MarqueeItem, side: Int = 480): List<Bitmap> {
        val k = side / 480f                                  // scale px values authored at 480
        val text = item.text.ifEmpty { " " }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = item.fontSize * k
            color = parseHex(item.textColorHex)
        }
        val bg = parseHex(item.bgColorHex)
        val fm = paint.fontMetrics
        // Ascent is negative, so this baseline puts the vertical middle of the glyph box on the
        // canvas centre.
        val baseline = side / 2f - (fm.ascent + fm.descent) / 2f

        return when (item.mode) {
            MarqueeMode.SCROLL -> renderScroll(item, side, text, paint, bg, baseline, k)
            MarqueeMode.PER_CHAR -> renderPerChar(item, side, paint, bg, baseline)
        }
    }

    /**
     * A still preview drawn straight from [item]: the first character centred in per-character
     * mode, otherwise the text from the left edge. Effects are not applied here.
     */
    fun previewBitmap(item: MarqueeItem, side: Int = 240): Bitmap {
        val k = side / 480f
        val text = item.text.ifEmpty { " " }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = item.fontSize * k
            color = parseHex(item.textColorHex)
        }
        val bg = parseHex(item.bgColorHex)
        val fm = paint.fontMetrics
        val baseline = side / 2f - (fm.ascent + fm.descent) / 2f
        return frame(side, bg) { c ->
            if (item.mode == MarqueeMode.PER_CHAR) {
                val ch = item.characters.first()
                c.drawText(ch, (side - paint.measureText(ch)) / 2f, baseline, paint)
            } else {
                c.drawText(text, 12f * k, baseline, paint)
            }
        }
    }

    /** Frames in the largest whole number of periods that fits within the frame budget. */
    private fun wholeLoopFrames(perLoop: Int, loops: Int): Int {
        // Returns a frame count, not a loop count. A period longer than MAX_FRAMES gets the bare
        // budget, which covers only part of one period.
        val maxLoops = MAX_FRAMES / perLoop
        return if (maxLoops < 1) MAX_FRAMES else perLoop * min(loops, maxLoops)
    }

    // MARK: Scroll (continuous strip, repeated copies wrap seamlessly)

    private fun renderScroll(
        item: MarqueeItem, side: Int, text: String, paint: Paint, bg: Int, baseline: Float, k: Float,
    ): List<Bitmap> {
        val space = 56f * k
        // The strip repeats after this distance: text width plus the gap. The width is at least 1
        // px, so the division below never sees zero.
        val cycle = maxOf(1f, paint.measureText(text)) + space
        // Frames for one full cycle at the item's speed, then whole loops.
        val perLoop = max(8, (cycle / max(1f, item.speed * k) * RENDER_FPS).roundToInt()).coerceAtMost(MAX_FRAMES)
        val total = wholeLoopFrames(perLoop, loopsFor(perLoop))
        // Enough copies to fill the side even when the strip is shifted left by a full cycle.
        val copies = (side / cycle).toInt() + 2
        val textArgb = parseHex(item.textColorHex)
        return List(total) { i ->
            val offset = -((i % perLoop).toFloat() / perLoop) * cycle
            val t = i.toDouble() / RENDER_FPS
            val (alpha, scale) = item.effect.styleAt(t)
            frame(side, bg) { c ->
                paint.color = textArgb.withAlpha(alpha)
                drawScaled(c, side.toFloat(), scale) {
                    for (n in 0..copies) c.drawText(text, offset + n * cycle, baseline, paint)
                }
            }
        }
    }

    // MARK: Per-character (one glyph centred at a time)

    private fun renderPerChar(
        item: MarqueeItem, side: Int, paint: Paint, bg: Int, baseline: Float,
    ): List<Bitmap> {
        val chars = item.characters
        // Frames each character shows, then one full cycle through every character.
        val framesPerChar =
            max(1, (item.perCharSeconds * RENDER_FPS).roundToInt()).coerceAtMost(max(1, MAX_FRAMES / max(1, chars.size)))
        val perLoop = max(8, framesPerChar * chars.size)
        val total = wholeLoopFrames(perLoop, loopsFor(perLoop))
        val textArgb = parseHex(item.textColorHex)
        return List(total) { i ->
            val char = chars[(i / framesPerChar) % chars.size]
            val (alpha, scale) = item.effect.styleAt(i.toDouble() / RENDER_FPS)
            frame(side, bg) { c ->
                paint.color = textArgb.withAlpha(alpha)
                drawScaled(c, side.toFloat(), scale) {
                    c.drawText(char, (side - paint.measureText(char)) / 2f, baseline, paint)
                }
            }
        }
    }

    /** Whole loops of a period that cover at least ~1.8 s (within the frame budget). */
    private fun loopsFor(periodFrames: Int): Int =
        ceil(MIN_FRAMES.toDouble() / periodFrames).toInt()
            .coerceIn(1, max(1, MAX_FRAMES / periodFrames))

    // MARK: Drawing helpers

    private inline fun frame(side: Int, bg: Int, draw: (Canvas) -> Unit): Bitmap {
        // RGB_565 has no alpha channel, and the opaque background fills every pixel before any
        // text is drawn.
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.RGB_565)
        val canvas = Canvas(bmp)
        canvas.drawColor(bg)
        draw(canvas)
        return bmp
    }

    /** Draw content scaled about the canvas centre (no-op scale when 1). */
    private inline fun drawScaled(canvas: Canvas, side: Float, scale: Float, block: () -> Unit) {
        // Skips save and restore when nothing is scaled.
        if (scale == 1f) {
            block()
            return
        }
        canvas.save()
        canvas.scale(scale, scale, side / 2f, side / 2f)
        block()
        canvas.restore()
    }

    private fun parseHex(hex: String): Int = try {
        // Accepts hex with or without a leading '#'. Anything unparsable falls back to white.
        Color.parseColor("#${hex.trimStart('#')}")
    } catch (e: Throwable) {
        Color.WHITE
    }

    private fun Int.withAlpha(a: Float): Int {
        // Replaces only the alpha byte and keeps RGB, so 0.5 gives 127.
        val alpha = (a.coerceIn(0f, 1f) * 255).toInt()
        return (alpha shl 24) or (this and 0x00FFFFFF)
    }
}
