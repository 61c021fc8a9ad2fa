/*
 * Reads a BMJP container, which is a 24-byte little-endian header followed by a run of
 * length-prefixed JPEG frames, from a file or a byte array. parseHeader validates the header. The
 * candidate readers then walk each frame's 4-byte size and keep only the frames at the indices
 * chosen by posterCandidateIndices, with the middle frame first. middleFrame returns that first
 * pick, while representativeFrame decodes candidates with BitmapFactory and falls back from a
 * near-black middle frame to the brightest alternative. load and frameDelayMs each open the file
 * on their own, reading the delay field and, for load, a strided prefix of frames.
 */
package com.alvivio.bajiapp.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object BmjpPreview {
    /**
     * Frames are raw JPEG bytes in file order, and delayMs is already scaled for skipped frames
     * and capped at MAX_PREVIEW_DELAY_MS.
     */
    data class Clip(val delayMs: Long, val frames: List<ByteArray>)

    /**
     * Header layout as read below: magic at 0, version at 4, frame count at 10, delay at 12 and
     * data size as an int at 16; bytes 20 to 23 are not read.
     */
    private const val HEADER_BYTES = 24
    private const val MAX_PREVIEW_DELAY_MS = 1_000
    private const val MAX_POSTER_CANDIDATES = 9

    /**
     * Returns the middle frame only when every frame in the stream passes the size checks, so one
     * bad length anywhere yields null.
     */
    fun middleFrame(file: File): ByteArray? =
        posterCandidates(file).firstOrNull()?.jpeg

    fun middleFrame(data: ByteArray): ByteArray? =
        posterCandidates(data).firstOrNull()?.jpeg

    fun representativeFrame(file: File): ByteArray? =
        chooseRepresentative(posterCandidates(file))

    fun representativeFrame(data: ByteArray): ByteArray? =
        chooseRepresentative(posterCandidates(data))

    /**
     * Picks the middle index and then up to four steps on either side of it, where a step is a
     * tenth of the frame count. For 25 frames the middle is 12 and the step is 2, giving 12, 14,
     * 10, 16, 8, 18, 6, 20, 4. For 3 frames the clamped values repeat, and distinct leaves 1, 2,
     * 0. The middle always comes first, which middleFrame and chooseRepresentative rely on.
     */
    internal fun posterCandidateIndices(frameCount: Int): List<Int> {
        if (frameCount <= 0) return emptyList()
        val last = frameCount - 1
        val middle = frameCount / 2
        val step = (frameCount / 10).coerceAtLeast(1)
        return buildList {
            add(middle)
            repeat(4) { i ->
                val offset = step * (i + 1)
                add((middle + offset).coerceIn(0, last))
                add((middle - offset).coerceIn(0, last))
            }
        }.distinct().take(MAX_POSTER_CANDIDATES)
    }

    /**
     * totalSize lets the file readers check dataSize against the real file length while holding
     * only the 24 header bytes in memory.
     */
    private fun parseHeader(bytes: ByteArray, totalSize: Long): Header? {
        if (bytes.size < HEADER_BYTES || totalSize < HEADER_BYTES) return null
        val buffer = ByteBuffer.wrap(bytes, 0, HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(4).also(buffer::get)
        if (!magic.contentEquals("BMJP".toByteArray(Charsets.US_ASCII))) return null
        // Only version 1 is accepted, and the mask reads the short as unsigned.
        if (buffer.short.toInt() and 0xFFFF != 1) return null
        buffer.short
        buffer.short
        val frameCount = buffer.short.toInt() and 0xFFFF
        buffer.short // frame delay; read separately by frameDelayMs and load.
        buffer.short
        val dataSize = buffer.int
        // dataSize must fit in the bytes after the header, so every frame read can be bounded by
        // dataEnd alone.
        if (frameCount <= 0 || dataSize <= 0 || dataSize > totalSize - HEADER_BYTES) {
            return null
        }
        return Header(frameCount = frameCount, dataSize = dataSize)
    }

    /**
     * Every frame is walked, not just those up to the last selected index, so a malformed size
     * anywhere rejects the whole clip.
     */
    private fun posterCandidates(data: ByteArray): List<FrameCandidate> {
        val header = parseHeader(data, data.size.toLong()) ?: return emptyList()
        val selected = posterCandidateIndices(header.frameCount)
        val selectedSet = selected.toHashSet()
        val frames = HashMap<Int, ByteArray>(selected.size)
        var offset = HEADER_BYTES
        val dataEnd = HEADER_BYTES + header.dataSize
        repeat(header.frameCount) { i ->
            if (offset + 4 > dataEnd) return emptyList()
            val frameSize = ByteBuffer.wrap(data, offset, 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .int
            offset += 4
            // Comparing against dataEnd - offset instead of computing offset + frameSize keeps a
            // huge frameSize from overflowing the int sum.
            if (frameSize <= 0 || frameSize > dataEnd - offset) return emptyList()
            if (i in selectedSet) frames[i] = data.copyOfRange(offset, offset + frameSize)
            offset += frameSize
        }
        // Results follow the selected order rather than file order, which keeps the middle frame
        // first.
        return selected.mapNotNull { index ->
            frames[index]?.let { jpeg -> FrameCandidate(index, jpeg) }
        }
    }

    private fun posterCandidates(file: File): List<FrameCandidate> {
        if (!file.exists() || file.length() < HEADER_BYTES) return emptyList()
        // I/O errors, such as readFully reaching end of file, become an empty list, and the early
        // returns inside use still close the file.
        return runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val header = ByteArray(HEADER_BYTES)
                raf.readFully(header)
                val parsed = parseHeader(header, raf.length()) ?: return emptyList()
                val selected = posterCandidateIndices(parsed.frameCount)
                val selectedSet = selected.toHashSet()
                val frames = HashMap<Int, ByteArray>(selected.size)
                val dataEnd = HEADER_BYTES.toLong() + parsed.dataSize
                val sizeBytes = ByteArray(4)
                repeat(parsed.frameCount) { i ->
                    if (raf.filePointer + 4 > dataEnd) return emptyList()
                    raf.readFully(sizeBytes)
                    val frameSize = ByteBuffer.wrap(sizeBytes)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .int
                    if (frameSize <= 0 || raf.filePointer + frameSize > dataEnd) return emptyList()
                    if (i in selectedSet) {
                        frames[i] = ByteArray(frameSize).also(raf::readFully)
                    } else {
                        // Unselected frames are skipped by seeking, so memory is allocated only
                        // for the chosen JPEGs.
                        raf.seek(raf.filePointer + frameSize)
                    }
                }
                selected.mapNotNull { index ->
                    frames[index]?.let { jpeg -> FrameCandidate(index, jpeg) }
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * The middle frame wins whenever it decodes and is not nearly black. Otherwise the highest
     * score among the rest wins, and ties keep the earlier candidate. A middle frame that fails to
     * decode starts at Long.MIN_VALUE, so any decodable frame replaces it. A nearly black frame
     * can still win if nothing scores higher.
     */
    private fun chooseRepresentative(candidates: List<FrameCandidate>): ByteArray? {
        var best = candidates.firstOrNull() ?: return null
        val bestVisibility = visibility(best.jpeg)
        if (bestVisibility?.nearlyBlack == false) return best.jpeg
        var bestScore = bestVisibility?.score ?: Long.MIN_VALUE
        candidates.drop(1).forEach { candidate ->
            val visibility = visibility(candidate.jpeg) ?: return@forEach
            if (visibility.score > bestScore) {
                best = candidate
                bestScore = visibility.score
            }
        }
        return best.jpeg
    }

    /**
     * Decodes at a quarter of each dimension in RGB_565 to keep the pixel scan cheap, and returns
     * null if decoding fails or the bitmap has no pixels.
     */
    private fun visibility(jpeg: ByteArray): Visibility? {
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
            inSampleSize = 4
        }
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
            ?: return null
        try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            if (pixels.isEmpty()) return null
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            var total = 0L
            var brightPixels = 0
            var maxLuma = 0
            for (color in pixels) {
                val red = (color shr 16) and 0xFF
                val green = (color shr 8) and 0xFF
                val blue = color and 0xFF
                // Integer luma that weights red 0.3, green 0.6 and blue 0.1; a pixel counts as
                // bright at 24 or more.
                val luma = (red * 3 + green * 6 + blue) / 10
                total += luma
                if (luma >= 24) brightPixels++
                if (luma > maxLuma) maxLuma = luma
            }
            val meanLuma = total / pixels.size
            // The score is driven by the bright-pixel count at 1000 each, and mean luma, at most
            // 255, only separates near ties. For an 8000-pixel decode the threshold is 16 bright
            // pixels, so 10 bright pixels with a mean of 5 is nearly black. A frame whose
            // brightest pixel reaches 24 and whose mean is 10 or more is not.
            val minimumVisiblePixels = (pixels.size / 500).coerceAtLeast(2)
            return Visibility(
                score = meanLuma + brightPixels.toLong() * 1_000L,
                nearlyBlack = maxLuma < 24 ||
                    (brightPixels < minimumVisiblePixels && meanLuma < 10L),
            )
        } finally {
            // Recycling in finally frees the decoded bitmap even when the method returns early.
            bitmap.recycle()
        }
    }

    /**
     * Returns the header delay clamped to 1..1000 ms, or null when the file is missing, unreadable
     * or rejected by parseHeader.
     */
    fun frameDelayMs(file: File): Int? {
        if (!file.exists() || file.length() < HEADER_BYTES) return null
        return runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val header = ByteArray(HEADER_BYTES)
                raf.readFully(header)
                parseHeader(header, raf.length()) ?: return null
                val buffer = ByteBuffer.wrap(header, 0, HEADER_BYTES)
                    .order(ByteOrder.LITTLE_ENDIAN)
                // Offset 10 holds the frame count, so skipping one short leaves the buffer on the
                // delay field.
                buffer.position(10)
                buffer.short // frame count
                (buffer.short.toInt() and 0xFFFF).coerceIn(1, MAX_PREVIEW_DELAY_MS)
            }
        }.getOrNull()
    }

    /**
     * Unlike posterCandidates, a bad frame length here stops reading and keeps the frames already
     * gathered, so a damaged file can still yield a partial clip.
     */
    fun load(file: File, maxFrames: Int, frameStride: Int = 1): Clip? {
        if (!file.exists() || file.length() < HEADER_BYTES) return null
        return runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val header = ByteArray(HEADER_BYTES)
                raf.readFully(header)
                val parsed = parseHeader(header, raf.length()) ?: return null
                val buffer = ByteBuffer.wrap(header, 0, HEADER_BYTES)
                    .order(ByteOrder.LITTLE_ENDIAN)
                buffer.position(10)
                buffer.short // frame count
                val rawDelayMs = (buffer.short.toInt() and 0xFFFF).coerceIn(1, MAX_PREVIEW_DELAY_MS)
                // A stride of 3 keeps frames 0, 3, 6 and so on; a stride below 1, like a maxFrames
                // below 1, is raised to 1.
                val stride = frameStride.coerceAtLeast(1)
                val frames = ArrayList<ByteArray>(minOf(maxFrames.coerceAtLeast(1), parsed.frameCount))
                val maxFrameCount = maxFrames.coerceAtLeast(1)
                val dataEnd = HEADER_BYTES.toLong() + parsed.dataSize
                var storedFrameIndex = 0
                val sizeBytes = ByteArray(4)

                for (i in 0 until parsed.frameCount) {
                    // Reading stops once maxFrames frames are kept, so later frames are never
                    // touched.
                    if (frames.size >= maxFrameCount || raf.filePointer + 4 > dataEnd) break
                    raf.readFully(sizeBytes)
                    val frameSize = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).int
                    if (frameSize <= 0 || raf.filePointer + frameSize > dataEnd) break
                    if (storedFrameIndex % stride == 0) {
                        val jpeg = ByteArray(frameSize)
                        raf.readFully(jpeg)
                        frames.add(jpeg)
                    } else {
                        raf.seek(raf.filePointer + frameSize)
                    }
                    storedFrameIndex++
                }

                // The delay is multiplied by the stride so playback keeps the clip's pace: 100 ms
                // with stride 3 becomes 300 ms, while 400 ms becomes 1200 and is capped at 1000.
                if (frames.isEmpty()) null else Clip(
                    delayMs = (rawDelayMs.toLong() * stride).coerceIn(1L, MAX_PREVIEW_DELAY_MS.toLong()),
                    frames = frames,
                )
            }
        }.getOrNull()
    }

    private data class Header(val frameCount: Int, val dataSize: Int)
    private data class FrameCandidate(val index: Int, val jpeg: ByteArray)
    private data class Visibility(val score: Long, val nearlyBlack: Boolean)
}
