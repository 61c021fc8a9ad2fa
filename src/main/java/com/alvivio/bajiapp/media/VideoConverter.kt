/*
 * Converts a video or a list of bitmaps into a BMJP byte package: a 24-byte little-endian header,
 * then one 4-byte length and one JPEG per frame. `convert` walks a falling JPEG quality ladder. At
 * each step it first tries a MediaCodec decode that samples frames at a target FPS, turns the YUV
 * planes into square ARGB bitmaps in memory and compresses them on a small thread pool. If that
 * path throws, it grabs frames one by one with MediaMetadataRetriever instead. A null result from
 * either encoder means a frame or the whole package went over the byte budget, so the next lower
 * quality is tried; running out of steps throws TooLargeException, and `wrapBmjp` adds the header
 * and CRC once every frame fits.
 */
package com.alvivio.bajiapp.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import com.alvivio.bajiapp.LocalizedError
import com.alvivio.bajiapp.R
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import kotlin.math.roundToInt

/**
 * 视频 → BMJP。默认用 [MediaCodec] 解码，失败时回退 [encodeStreamingLegacy]。
 */
object VideoConverter {

    private const val TAG = "VideoConverter"

    /**
     * Subclass that reads the protected `buf` and `count` directly, so frame bytes move into other
     * buffers and the final array without the extra copy `toByteArray` would make; only the first
     * `count` bytes of `buf` are valid.
     */
    private class DirectByteArrayOutputStream(initialSize: Int) : ByteArrayOutputStream(initialSize) {
        /**
         * Number of bytes written so far; the backing array is usually larger than this.
         */
        val dataSize: Int get() = count

        fun appendTo(target: DirectByteArrayOutputStream) {
            // Copies only the written bytes, not the whole backing array, onto the end of
            // `target`.
            target.write(buf, 0, count)
        }

        fun copyInto(target: ByteArray, offset: Int) {
            System.arraycopy(buf, 0, target, offset, count)
        }

        fun updateCrc(crc: CRC32) {
            crc.update(buf, 0, count)
        }
    }

    /** 默认输出正方形边长（像素）。 */
    const val SIZE = 360

    /** [bmjpFromFrames] 的默认播放帧率。 */
    const val DEFAULT_FPS = 60

    /** 输出 FPS 上限。 */
    const val MAX_OUTPUT_FPS = 60

    /** 单帧 JPEG 字节上限。 */
    const val MAX_FRAME_JPEG_BYTES = 256 * 1024

    /** 流式编码中 JPEG 压缩线程数上限。 */
    private const val MAX_JPEG_WORKERS = 4

    /**
     * Four magic bytes, six shorts and two ints written by `wrapBmjp` add up to these 24 bytes;
     * every budget check subtracts this from `Limits.maxBytes`.
     */
    private const val BMJP_HEADER_BYTES = 24

    /**
     * Bounds for the per-frame delay stored in the header; `frameDelayMs` and `clampFrameDelayMs`
     * both clamp into 16..1000 ms.
     */
    private const val MIN_FRAME_DELAY_MS = 16
    private const val MAX_FRAME_DELAY_MS = 1000

    /** 品质阶梯：先高品质尝试，超包再降。 */
    private val QUALITY_LADDER = intArrayOf(90, 85, 78, 70, 62, 54, 46, 38, 30)

    /**
     * Device bounds passed in by the caller; construction throws IllegalArgumentException when any
     * value falls outside the ranges checked in `init`.
     */
    data class Limits(
        val maxFrames: Int,
        val maxFps: Int,
        val maxBytes: Int,
        val maxWidth: Int,
        val maxHeight: Int,
    ) {
        init {
            require(maxFrames in 1..65535)
            require(maxFps in 1..120)
            require(maxBytes >= 1024)
            require(maxWidth >= 128 && maxHeight >= 128)
        }

        // Example: with maxWidth 480 and maxHeight 400, a request of 1000 gives 400 and a request
        // of 64 gives 128; `init` guarantees the upper bound is at least 128.
        fun clampSquareSize(requested: Int): Int =
            requested.coerceIn(128, minOf(maxWidth, maxHeight))
    }

    /**
     * The message shows maxBytes in whole megabytes by integer division, so a limit of 1.5 MB
     * reads as 1.
     */
    class TooLargeException(maxBytes: Int) :
        Exception("视频压缩到最低画质仍超过 ${maxBytes / (1024 * 1024)}MB，请缩短视频或降低复杂度")

    /**
     * 转码视频为 BMJP；超包时逐档降品质。
     */
    fun convert(
        context: Context,
        uri: Uri,
        /** 输出正方形边长；由设备上限钳制。 */
        size: Int,
        limits: Limits,
        correctionDeg: Float = 0f,
        onProgress: (Int, Int) -> Unit,
    ): ByteArray {
        /**
         * Side and FPS are fixed once for all attempts; only the JPEG quality changes between loop
         * iterations.
         */
        val outSize = limits.clampSquareSize(size)
        val fps = detectSourceFps(context, uri, limits.maxFps)
        for (quality in QUALITY_LADDER) {
            // Any exception from the MediaCodec path, such as a failed JPEG future, a stride check
            // or a stalled decoder, sends this quality step to the retriever path; exceptions
            // thrown by the fallback are not caught and leave `convert`. Progress counts restart
            // with every attempt.
            val result = try {
                encodeStreaming(
                    context, uri, fps, quality, outSize, limits, correctionDeg, onProgress,
                )
            } catch (e: Exception) {
                Log.w(TAG, "MediaCodec 流式失败，回退逐帧: ${e.message}")
                encodeStreamingLegacy(
                    context, uri, fps, quality, outSize, limits, correctionDeg, onProgress,
                )
            }
            // Null means this quality produced an oversized frame or package, so the loop moves on
            // to the next lower quality.
            if (result != null) return result
        }
        throw TooLargeException(limits.maxBytes)
    }

    /**
     * 将若干帧位图打包为 BMJP（用于字幕等帧序列）。
     * [displayFps] 为建议播放帧率；会受设备 [Limits.maxFps] 钳制。
     * [correctionDeg] 非 0 时每帧中心裁切为正方形（边长经 [Limits.clampSquareSize] 钳制）。
     */
    fun bmjpFromFrames(
        frames: List<Bitmap>,
        limits: Limits,
        displayFps: Int = DEFAULT_FPS,
        /** 与 [convert] 相同的校正角。 */
        correctionDeg: Float = 0f,
    ): ByteArray {
        // `error` throws IllegalStateException.
        if (frames.isEmpty()) error("没有可打包的帧")
        if (frames.size > limits.maxFrames) {
            throw LocalizedError(
                R.string.err_caption_frames_limit,
                arrayOf(limits.maxFrames),
                "字幕帧数超过设备上限 ${limits.maxFrames}",
            )
        }
        // Example: displayFps 60 with maxFps 30 gives 30 FPS and a delay of round(1000/30) = 33
        // ms.
        val outFps = selectOutputFps(displayFps, limits.maxFps)
        val delayMs = frameDelayMs(outFps)
        // Side taken from the first frame and clamped. It becomes the header's width and height
        // and is the crop target when correctionDeg is non-zero; uncorrected frames are compressed
        // at their own size.
        val outWidth = limits.clampSquareSize(frames.first().width)
        for (quality in QUALITY_LADDER) {
            // New buffers for each quality step, so a rejected attempt leaves no bytes in the next
            // one.
            val section = DirectByteArrayOutputStream(1 shl 20)
            val jpegBuffer = DirectByteArrayOutputStream(128 * 1024)
            val lenBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            var maxFrameBytes = 0
            var allFit = true
            for (bmp in frames) {
                val prepared = if (correctionDeg == 0f) {
                    bmp
                } else {
                    MediaUtil.centerCropSquare(bmp, outWidth, correctionDeg)
                }
                val len = writeJpegFrame(
                    section,
                    jpegBuffer,
                    lenBuf,
                    prepared,
                    quality,
                    limits.maxBytes - BMJP_HEADER_BYTES,
                )
                // Only bitmaps created here are recycled; the caller's frames stay usable for the
                // next quality step.
                if (prepared != bmp) prepared.recycle()
                // `writeJpegFrame` returns 0 when the total would overflow and a negative value
                // when one JPEG is empty or larger than MAX_FRAME_JPEG_BYTES; either result gives
                // up on this quality.
                if (len <= 0) {
                    allFit = false
                    break
                }
                maxFrameBytes = maxOf(maxFrameBytes, len)
            }
            if (!allFit) continue
            Log.i(
                TAG,
                "字幕转码完成：q$quality，${frames.size}帧，最大帧${maxFrameBytes / 1024}KB，" +
                    "总计${(section.dataSize + BMJP_HEADER_BYTES) / 1024}KB",
            )
            return wrapBmjp(section, frames.size, delayMs, outWidth)
        }
        throw TooLargeException(limits.maxBytes)
    }

    /**
     * 输出 FPS：取源帧率（未知时取上限），不超过 [deviceMaxFps] 与 [MAX_OUTPUT_FPS]。
     */
    internal fun selectOutputFps(sourceFps: Int?, deviceMaxFps: Int): Int {
        // Example: sourceFps 30 with deviceMaxFps 120 gives a cap of 60 and a result of 30; an
        // unknown source with deviceMaxFps 24 gives 24.
        val cap = deviceMaxFps.coerceIn(1, MAX_OUTPUT_FPS)
        val source = sourceFps ?: MAX_OUTPUT_FPS
        return source.coerceIn(1, cap)
    }

    /** BMJP 帧间隔（ms），60fps≈17ms。 */
    internal fun frameDelayMs(fps: Int): Int =
        (1000.0 / fps.coerceIn(1, MAX_OUTPUT_FPS)).roundToInt()
            .coerceIn(MIN_FRAME_DELAY_MS, MAX_FRAME_DELAY_MS)

    /** 将帧间隔钳制到允许范围。 */
    internal fun clampFrameDelayMs(delayMs: Int): Int = delayMs.coerceIn(MIN_FRAME_DELAY_MS, MAX_FRAME_DELAY_MS)

    /** 按时长与帧数上限反算目标 FPS。 */
    internal fun fitFpsToFrameBudget(fps: Int, durationUs: Long, maxFrames: Int): Int {
        // Example: fps 60, duration 20,000,000 µs and maxFrames 600 give a budget of 600 ×
        // 1,000,000 / 20,000,000 = 30, so 30 is returned. The product is formed in Long so it
        // cannot overflow Int. A non-positive duration or frame budget returns only the capped
        // FPS.
        val cappedFps = fps.coerceIn(1, MAX_OUTPUT_FPS)
        if (durationUs <= 0 || maxFrames <= 0) return cappedFps
        val budgetFps = (maxFrames.toLong() * 1_000_000L / durationUs)
            .coerceAtLeast(1L)
            .coerceAtMost(MAX_OUTPUT_FPS.toLong())
            .toInt()
        return minOf(cappedFps, budgetFps)
    }

    private fun detectSourceFps(context: Context, uri: Uri, maxFps: Int): Int {
        // `runCatching` swallows any failure so the next source is tried. Because it is inline,
        // the `return` inside exits `detectSourceFps` directly.
        runCatching {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(context, uri, null)
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                    if (!mime.startsWith("video/")) continue
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        val fps = format.getInteger(MediaFormat.KEY_FRAME_RATE)
                        if (fps in 1..240) return selectOutputFps(fps, maxFps)
                    }
                    // Only the first video track is checked; if it has no usable rate, the lookup
                    // moves to retriever metadata rather than to later tracks.
                    break
                }
            } finally {
                extractor.release()
            }
        }
        runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                // The capture frame-rate metadata is parsed as a float and rounded, so 29.97
                // becomes 30, then accepted only in 1..240.
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)
                    ?.toFloatOrNull()
                    ?.roundToInt()
                    ?.takeIf { it in 1..240 }
                    ?.let { return selectOutputFps(it, maxFps) }
            } finally {
                retriever.release()
            }
        }
        // Neither source gave a rate in 1..240, so the device cap, at most 60, is used.
        return selectOutputFps(null, maxFps)
    }

    /**
     * MediaCodec 流式转码：解码→按 [fps] 采样→中心裁切方形→JPEG。
     */
    private fun encodeStreaming(
        context: Context,
        uri: Uri,
        fps: Int,
        quality: Int,
        outSize: Int,
        limits: Limits,
        correctionDeg: Float,
        onProgress: (Int, Int) -> Unit,
    ): ByteArray? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // Picks the first track whose MIME type starts with video/; other tracks are never
            // selected.
            val videoTrackIndex = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            } ?: throw IllegalArgumentException("找不到视频轨")
            extractor.selectTrack(videoTrackIndex)
            val inputFormat = extractor.getTrackFormat(videoTrackIndex)
            // Long.MAX_VALUE marks an unknown duration. It turns off frame budgeting and makes the
            // progress total simply targetFps.
            val sourceDurationUs = if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) {
                inputFormat.getLong(MediaFormat.KEY_DURATION)
            } else {
                Long.MAX_VALUE
            }
            val rotation = if (inputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                inputFormat.getInteger(MediaFormat.KEY_ROTATION)
            } else {
                0
            }
            var colorRange = readColorRange(
                inputFormat,
                fallback = MediaFormat.COLOR_RANGE_LIMITED,
            )
            val width = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
            val height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
            // Guessed from resolution at first; a later output-format change may replace it.
            var colorStandard = readColorStandard(inputFormat, fallbackColorStandard(width, height))
            var targetFps = fps
            if (sourceDurationUs != Long.MAX_VALUE) {
                targetFps = fitFpsToFrameBudget(targetFps, sourceDurationUs, limits.maxFrames)
            }
            // Example: 20 s at 30 FPS gives 600, capped at maxFrames and at least 1. It is used
            // only as the progress total.
            val expectedFrames = if (sourceDurationUs != Long.MAX_VALUE) {
                (sourceDurationUs / 1_000_000.0 * targetFps).roundToInt()
                    .coerceAtMost(limits.maxFrames)
                    .coerceAtLeast(1)
            } else {
                targetFps
            }
            // Example: 30 FPS gives 33,333 µs between captured frames.
            val frameIntervalUs = (1_000_000L / targetFps).coerceAtLeast(1L)
            // The track was chosen because its MIME type is non-null, so `!!` holds here.
            val mime = inputFormat.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            // Asking for flexible YUV420 makes `getOutputImage` return plane-based Images, which
            // `imageCropToArgb` reads as three planes.
            inputFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            )
            codec.configure(inputFormat, null, null, 0)
            codec.start()

            // `section` is written only on this thread; each worker fills its own buffer.
            val section = DirectByteArrayOutputStream(1 shl 20)
            val lenBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            val jpegWorkerCount = jpegWorkerCount()
            val jpegExec = Executors.newFixedThreadPool(jpegWorkerCount) { r ->
                Thread(r, "bmjp-jpeg").apply { priority = Thread.NORM_PRIORITY - 1 }
            }
            var completed = false
            // FIFO of frames handed to workers in capture order; taking frames from the front
            // keeps package order equal to presentation order even when workers finish out of
            // order.
            val pendingJpeg = ArrayDeque<PendingJpegFrame>(jpegWorkerCount)
            try {
                val bufferInfo = MediaCodec.BufferInfo()
                var inputEos = false
                var outputEos = false
                var stopped = false
                var frameCount = 0
                var maxFrameBytes = 0
                var firstSourcePtsUs = -1L
                var nextCaptureUs = 0L
                var lastRelativePtsUs = 0L
                // Counts dequeue attempts in a row that returned no output buffer; it is reset
                // whenever a buffer is released.
                var noOutputSpin = 0
                // Pending frames count toward maxFrames, so frames still being compressed cannot
                // push the total past the limit.
                while (!outputEos && frameCount + pendingJpeg.size < limits.maxFrames && !stopped) {
                    if (!inputEos) {
                        // Waits at most 10 ms for an input slot; the loop alternates feeding and
                        // draining so neither side blocks the other for long.
                        val inputIndex = codec.dequeueInputBuffer(10_000)
                        if (inputIndex >= 0) {
                            val inputBuffer = codec.getInputBuffer(inputIndex)!!
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has no more samples; an empty
                            // buffer flagged END_OF_STREAM tells the decoder to flush.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(
                                    inputIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                )
                                inputEos = true
                            } else {
                                codec.queueInputBuffer(
                                    inputIndex, 0, sampleSize,
                                    extractor.sampleTime, 0,
                                )
                                extractor.advance()
                            }
                        }
                    }
                    // INFO_OUTPUT_FORMAT_CHANGED is itself negative, so its branch must stay
                    // before the negative-range branch, or format updates would be counted as
                    // empty spins.
                    when (val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // The decoder's output format may carry a color range or standard that
                            // the container lacked; the previous values remain the fallbacks.
                            colorRange = readColorRange(codec.outputFormat, fallback = colorRange)
                            colorStandard = readColorStandard(codec.outputFormat, colorStandard)
                            Log.d(
                                TAG,
                                "视频解码颜色：${colorStandard.displayName}，" +
                                    if (colorRange == MediaFormat.COLOR_RANGE_FULL) "全范围" else "有限范围",
                            )
                        }
                        in Int.MIN_VALUE until 0 -> {
                            // After 600 misses in a row, each waiting up to 10 ms, decoding is
                            // abandoned, and the exception makes `convert` use the fallback path.
                            noOutputSpin++
                            if (noOutputSpin > 600) {
                                throw IllegalStateException("解码器无输出，已中止")
                            }
                        }
                        else -> {
                            // Timestamps are made relative to the first non-empty output, so
                            // sampling starts at 0 whatever the container's start time.
                            if (bufferInfo.size > 0 && firstSourcePtsUs < 0L) {
                                firstSourcePtsUs = bufferInfo.presentationTimeUs
                            }
                            val relativePtsUs = bufferInfo.presentationTimeUs - firstSourcePtsUs
                            // A frame is captured only once it reaches nextCaptureUs; frames in
                            // between are decoded but dropped.
                            if (bufferInfo.size > 0 && relativePtsUs >= nextCaptureUs) {
                                codec.getOutputImage(outputIndex)?.use { image ->
                                    val prepSize = if (correctionDeg == 0f) {
                                        outSize
                                    } else {
                                        // 校正时先按 2× 尺寸解出，再中心裁切到 outSize
                                        (outSize * 2)
                                    }
                                    // The bitmap is built while the Image is still open, because
                                    // its planes belong to the output buffer that is released
                                    // below.
                                    val bitmap = image.toSquareBitmap(
                                        rotation, correctionDeg, prepSize, outSize,
                                        limitedRange = colorRange != MediaFormat.COLOR_RANGE_FULL,
                                        colorStandard = colorStandard,
                                    )
                                    // Compression runs on the pool. The worker owns the bitmap and
                                    // recycles it even when compress fails; a failed `check` comes
                                    // back out of `Future.get` as ExecutionException.
                                    val encoded = jpegExec.submit(
                                        Callable {
                                            val jpegBuffer = DirectByteArrayOutputStream(128 * 1024)
                                            try {
                                                check(
                                                    bitmap.compress(
                                                        Bitmap.CompressFormat.JPEG,
                                                        quality,
                                                        jpegBuffer,
                                                    ),
                                                ) { "JPEG 压缩失败" }
                                            } finally {
                                                bitmap.recycle()
                                            }
                                            jpegBuffer
                                        },
                                    )
                                    pendingJpeg.addLast(PendingJpegFrame(relativePtsUs, encoded))
                                    // Next capture is the next grid point after this frame. With
                                    // 33,333 µs spacing, a frame at 40,000 µs sets it to (1 + 1) ×
                                    // 33,333 = 66,666 µs, so one late frame does not cause a burst
                                    // of captures.
                                    nextCaptureUs = (relativePtsUs / frameIntervalUs + 1) * frameIntervalUs
                                }
                            }
                            // Every dequeued output buffer is released, whether or not a frame was
                            // taken, so the decoder can reuse it.
                            codec.releaseOutputBuffer(outputIndex, false)
                            noOutputSpin = 0
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                outputEos = true
                            }
                        }
                    }
                    // Back-pressure: once as many frames are queued as there are workers, the
                    // oldest is awaited and appended, which limits how many decoded bitmaps sit in
                    // memory.
                    if (pendingJpeg.size >= jpegWorkerCount) {
                        val frame = pendingJpeg.removeFirst()
                        val jpegBuffer = frame.encoded.get()
                        val len = appendEncodedJpegFrame(
                            section, jpegBuffer, lenBuf, limits.maxBytes - BMJP_HEADER_BYTES,
                        )
                        if (len > 0) {
                            maxFrameBytes = maxOf(maxFrameBytes, len)
                            frameCount += 1
                            lastRelativePtsUs = frame.relativePtsUs
                            onProgress(frameCount, expectedFrames)
                        } else {
                            stopped = true
                        }
                    }
                }
                // Drains the frames still queued after the loop. When `stopped` is set, each
                // future is still awaited so no compression is left running, but its bytes are
                // discarded.
                while (pendingJpeg.isNotEmpty()) {
                    val frame = pendingJpeg.removeFirst()
                    val jpegBuffer = frame.encoded.get()
                    if (stopped) continue
                    val len = appendEncodedJpegFrame(
                        section, jpegBuffer, lenBuf, limits.maxBytes - BMJP_HEADER_BYTES,
                    )
                    if (len <= 0) {
                        stopped = true
                        continue
                    }
                    maxFrameBytes = maxOf(maxFrameBytes, len)
                    frameCount += 1
                    lastRelativePtsUs = frame.relativePtsUs
                    onProgress(frameCount, expectedFrames)
                }
                jpegExec.shutdown()
                if (!jpegExec.awaitTermination(30, TimeUnit.SECONDS)) {
                    Log.w(TAG, "JPEG 编码线程退出超时")
                }
                // Marks the pool as already shut down, so the outer finally does not repeat the
                // shutdown.
                completed = true
                // Null makes `convert` retry at the next lower quality.
                if (stopped) {
                    Log.d(TAG, "q$quality 超出单帧或总包限制，降低质量重试")
                    return null
                }
                if (frameCount == 0) error("未能从视频提取任何帧")

                // The delay comes from real timestamps: a last frame at 19,966,000 µs with 600
                // frames gives 19,966 ms / 599 ≈ 33 ms. A single frame uses the nominal delay for
                // targetFps, and the result is clamped to 16..1000 ms.
                val actualDelayMs = clampFrameDelayMs(
                    if (frameCount > 1) {
                        ((lastRelativePtsUs / 1000.0) / (frameCount - 1)).roundToInt()
                    } else {
                        frameDelayMs(targetFps)
                    },
                )
                Log.i(
                    TAG,
                    "视频转码完成：MediaCodec，${outSize}x$outSize，q$quality，$targetFps FPS，$frameCount" +
                        "帧，delay=${actualDelayMs}ms，JPEG线程=$jpegWorkerCount，" +
                        "${colorStandard.displayName}/${if (colorRange == MediaFormat.COLOR_RANGE_FULL) "全范围" else "有限范围"}，" +
                        "平均帧${section.dataSize / frameCount / 1024}KB，最大帧${maxFrameBytes / 1024}KB，" +
                        "总计${(section.dataSize + BMJP_HEADER_BYTES) / 1024}KB",
                )
                return wrapBmjp(section, frameCount, actualDelayMs, outSize)
            } finally {
                // Runs when an exception left the loop early. `shutdown` does not cancel queued
                // tasks, so they still finish and recycle their bitmaps.
                if (!completed) {
                    jpegExec.shutdown()
                    if (!jpegExec.awaitTermination(30, TimeUnit.SECONDS)) {
                        Log.w(TAG, "JPEG 编码线程退出超时")
                    }
                }
            }
        } finally {
            // Each cleanup step is wrapped separately, so a failing `stop` does not skip `release`
            // or the extractor cleanup.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    /** MediaCodec 流式失败时的逐帧回退。 */
    private fun encodeStreamingLegacy(
        context: Context,
        uri: Uri,
        fps: Int,
        quality: Int,
        outSize: Int,
        limits: Limits,
        correctionDeg: Float,
        onProgress: (Int, Int) -> Unit,
    ): ByteArray? {
        // Fallback path: grabs scaled frames at fixed timestamps and compresses each one on the
        // calling thread.
        val retriever = MediaMetadataRetriever()
        var lastMasked: Bitmap? = null
        try {
            retriever.setDataSource(context, uri)
            val durMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?: throw IllegalArgumentException("无法读取视频时长")

            // The duration is converted from ms to µs for the frame budget.
            val outFps = fitFpsToFrameBudget(fps, durMs * 1000L, limits.maxFrames)
            // Example: 10,500 ms at 30 FPS gives 315 frames, capped at maxFrames and at least 1.
            val totalTarget = ((durMs * outFps / 1000).toInt()).coerceAtMost(limits.maxFrames).coerceAtLeast(1)
            val stepUs = 1_000_000L / outFps

            val section = DirectByteArrayOutputStream(1 shl 20)
            val jpegBuffer = DirectByteArrayOutputStream(128 * 1024)
            val lenBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            var frameCount = 0
            var maxFrameBytes = 0
            var pendingDup = 0

            for (i in 0 until totalTarget) {
                val targetUs = stepUs * i
                // Frames are requested at twice the output side so `centerCropSquare` has detail
                // to crop from; this path always goes through `centerCropSquare`, with or without
                // a correction angle.
                val prepSize = outSize * 2
                val sourceFrame = retriever.getScaledFrameAtTime(
                    targetUs,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                    prepSize,
                    prepSize,
                )
                val masked = if (sourceFrame != null) {
                    val m = MediaUtil.centerCropSquare(sourceFrame, outSize, correctionDeg)
                    // The source is recycled only when the crop produced a new bitmap; the
                    // previously kept frame is recycled because it is being replaced.
                    if (m !== sourceFrame) sourceFrame.recycle()
                    lastMasked?.recycle()
                    m
                } else {
                    // A missing frame repeats the last good one. If there is none yet, it is
                    // counted in pendingDup and written later as copies of the first good frame,
                    // so the frame count and timing stay aligned.
                    val previous = lastMasked
                    if (previous == null) {
                        pendingDup++
                        continue
                    }
                    previous
                }
                lastMasked = masked
                // Writes this frame plus any postponed duplicates: if grabs 0 and 1 fail and grab
                // 2 succeeds, frame 2's image is written three times.
                repeat(pendingDup + 1) {
                    val len = writeJpegFrame(
                        section,
                        jpegBuffer,
                        lenBuf,
                        masked,
                        quality,
                        limits.maxBytes - BMJP_HEADER_BYTES,
                    )
                    if (len > 0) {
                        maxFrameBytes = maxOf(maxFrameBytes, len)
                        frameCount += 1
                        onProgress(frameCount, totalTarget)
                    } else {
                        // Over budget at this quality, so null makes `convert` step down.
                        masked.recycle()
                        return null
                    }
                }
                pendingDup = 0
            }

            // Reached only when every grab returned null, because postponed duplicates are written
            // only after a good frame.
            if (frameCount == 0) error("未能从视频提取任何帧")
            // Frames were grabbed on an exact time grid, so the nominal delay for outFps is used.
            val legacyDelayMs = frameDelayMs(outFps)
            Log.i(
                TAG,
                "视频转码完成：兼容路径，${outSize}x$outSize，q$quality，$outFps FPS，$frameCount" +
                    "帧，平均帧${section.dataSize / frameCount / 1024}KB，" +
                    "最大帧${maxFrameBytes / 1024}KB，总计${(section.dataSize + BMJP_HEADER_BYTES) / 1024}KB",
            )
            val out = wrapBmjp(section, frameCount, legacyDelayMs, outSize)
            lastMasked?.recycle()
            return out
        } finally {
            lastMasked?.recycle()
            retriever.release()
        }
    }

    /**
     * Compresses bmp into the reused jpegBuffer and appends a little-endian length prefix plus the
     * data to section. It returns the length on success and 0 when the section would exceed
     * maxSectionBytes. It returns a negative value when the JPEG is empty or over
     * MAX_FRAME_JPEG_BYTES: 300,000 bytes gives −300,000 and 0 bytes gives −1. On failure the
     * section is left unchanged.
     */
    private fun writeJpegFrame(
        section: DirectByteArrayOutputStream,
        jpegBuffer: DirectByteArrayOutputStream,
        lenBuf: ByteBuffer,
        bmp: Bitmap,
        quality: Int,
        maxSectionBytes: Int,
    ): Int {
        // `reset` keeps the backing array, so one buffer serves every frame.
        jpegBuffer.reset()
        check(bmp.compress(Bitmap.CompressFormat.JPEG, quality, jpegBuffer)) { "JPEG 压缩失败" }
        val len = jpegBuffer.dataSize
        if (!isJpegFrameSizeAllowed(len)) return -len.coerceAtLeast(1)
        // The 4 accounts for the length prefix. For example, maxBytes 2,097,152 allows a section
        // of at most 2,097,128 bytes.
        if (section.dataSize + 4 + len > maxSectionBytes) return 0
        // `clear` rewinds the shared 4-byte buffer so `putInt` fills it again and `array()`
        // returns exactly those four bytes.
        lenBuf.clear()
        lenBuf.putInt(len)
        section.write(lenBuf.array())
        jpegBuffer.appendTo(section)
        return len
    }

    /**
     * 将后台已编码好的 JPEG 顺序追加到 BMJP 总包。
     * 这里只写入长度前缀并复制数据，不做 bitmap.compress。
     */
    private fun appendEncodedJpegFrame(
        section: DirectByteArrayOutputStream,
        jpegBuffer: DirectByteArrayOutputStream,
        lenBuf: ByteBuffer,
        maxSectionBytes: Int,
    ): Int {
        // Same checks and return codes as `writeJpegFrame`, without compressing, so callers treat
        // len ≤ 0 as failure in the same way.
        val len = jpegBuffer.dataSize
        if (!isJpegFrameSizeAllowed(len)) return -len.coerceAtLeast(1)
        if (section.dataSize + 4 + len > maxSectionBytes) return 0
        lenBuf.clear()
        lenBuf.putInt(len)
        section.write(lenBuf.array())
        jpegBuffer.appendTo(section)
        return len
    }

    /**
     * Examples: 8 cores give 4 workers, 2 cores give 1 raised to 2, and 16 cores give 8 capped at
     * 4.
     */
    private fun jpegWorkerCount(): Int {
        val cores = Runtime.getRuntime().availableProcessors()
        return (cores / 2).coerceIn(2, MAX_JPEG_WORKERS)
    }

    /**
     * Header in order, all little-endian: ASCII BMJP, short 1, the side twice, frame count, delay
     * in ms, short 0, section length and CRC32 of the section, 24 bytes in total. The section is
     * copied right after it.
     */
    private fun wrapBmjp(
        section: DirectByteArrayOutputStream,
        frameCount: Int,
        frameDelayMs: Int,
        outSize: Int,
    ): ByteArray {
        val crc = CRC32()
        section.updateCrc(crc)
        // CRC32 returns the unsigned 32-bit value in a Long; `toInt` keeps its low 32 bits for the
        // int field.
        val checksum = crc.value.toInt()
        val out = ByteArray(BMJP_HEADER_BYTES + section.dataSize)
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
            .put("BMJP".toByteArray(Charsets.US_ASCII))
            .putShort(1)
            .putShort(outSize.toShort())
            .putShort(outSize.toShort())
            .putShort(frameCount.toShort())
            .putShort(frameDelayMs.toShort())
            .putShort(0)
            .putInt(section.dataSize)
            .putInt(checksum)
        section.copyInto(out, BMJP_HEADER_BYTES)
        return out
    }

    /**
     * Pairs a capture timestamp with its in-flight JPEG, so the timestamp of the last appended
     * frame can feed the delay calculation.
     */
    private data class PendingJpegFrame(
        val relativePtsUs: Long,
        val encoded: Future<DirectByteArrayOutputStream>,
    )

    /** 读取解码得到的 [Image]，在内存中完成裁方、缩放、旋转与可选中心矫正，得到方形 Bitmap。 */
    private fun Image.toSquareBitmap(
        rotationDegrees: Int,
        correctionDeg: Float,
        decodeSize: Int,
        finalSize: Int,
        limitedRange: Boolean,
        colorStandard: YuvColorStandard,
    ): Bitmap {
        val crop = cropRect
        /**
         * Largest even side that fits in the decoder's crop rectangle; for 1279×721 this is 720.
         */
        val square = minOf(crop.width(), crop.height()) and 1.inv()
        var left = crop.left + (crop.width() - square) / 2
        var top = crop.top + (crop.height() - square) / 2
        // 起点对齐到偶数，与色度平面的 2×2 采样对齐
        if (left and 1 != 0) left++
        if (top and 1 != 0) top++
        val effectiveSquare = minOf(square, crop.right - left, crop.bottom - top) and 1.inv()
        if (effectiveSquare <= 0) {
            throw LocalizedError(
                R.string.err_bad_crop,
                arrayOf(crop.toString()),
                "视频裁剪区域无效：$crop",
            )
        }

        /**
         * Sampled at decodeSize, which is twice finalSize when a correction angle is set, so the
         * later crop has detail to work with.
         */
        val pixels = IntArray(decodeSize * decodeSize)
        imageCropToArgb(
            this, left, top, effectiveSquare, decodeSize, pixels,
            limitedRange = limitedRange, colorStandard = colorStandard,
        )
        var bitmap = Bitmap.createBitmap(decodeSize, decodeSize, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, decodeSize, 0, 0, decodeSize, decodeSize)
        }
        /**
         * The container's rotation is applied to the sampled bitmap rather than to the YUV data.
         */
        if (rotationDegrees != 0) {
            val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (rotated !== bitmap) bitmap.recycle()
            bitmap = rotated
        }
        if (correctionDeg != 0f) {
            val corrected = MediaUtil.centerCropSquare(bitmap, finalSize, correctionDeg)
            if (corrected !== bitmap) bitmap.recycle()
            bitmap = corrected
        }
        return bitmap
    }

    /**
     * 将 YUV420 图像中以 ([left], [top]) 为起点、边长 [squareSize] 的方形区域
     * 最近邻缩放为 [outSize]×[outSize]，按行写入 ARGB 像素到 [out]。
     */
    private fun imageCropToArgb(
        image: Image,
        left: Int, top: Int, squareSize: Int,
        outSize: Int,
        out: IntArray,
        limitedRange: Boolean,
        colorStandard: YuvColorStandard,
    ) {
        require(image.planes.size >= 3) { "解码器未输出三平面 YUV420" }
        val y = image.planes[0]
        val u = image.planes[1]
        val v = image.planes[2]
        // `duplicate` gives an independent position and limit, so the Image's own buffers are left
        // unchanged; reads use absolute indices.
        val yBuf = y.buffer.duplicate().apply { rewind() }
        val uBuf = u.buffer.duplicate().apply { rewind() }
        val vBuf = v.buffer.duplicate().apply { rewind() }
        // Nearest-neighbour sampling at pixel centers: x = left + floor((2i+1)·squareSize /
        // (2·outSize)). With squareSize 1080 and outSize 360, i = 0 maps to left+1 and i = 359 to
        // left+1078. Columns are computed once because every row reuses them.
        val srcXs = IntArray(outSize) { i ->
            val sx = 2L * i + 1L
            left + minOf(squareSize - 1, (sx * squareSize / (outSize * 2L)).toInt())
        }
        // YUV420 chroma has half the resolution in both directions, so halving the luma coordinate
        // finds the chroma sample; the even left and top keep the square aligned to chroma
        // samples.
        val chromaXs = IntArray(outSize) { i -> srcXs[i] shr 1 }
        for (py in 0 until outSize) {
            val sy = 2L * py + 1L
            // Same centered-sample formula applied vertically.
            val srcY = top + minOf(squareSize - 1, (sy * squareSize / (outSize * 2L)).toInt())
            val yRow = srcY
            val uvRow = srcY shr 1
            var op = py * outSize
            for (px in 0 until outSize) {
                val sx = srcXs[px]
                // `and 0xFF` turns the signed byte into 0..255.
                val yVal = planeByte(yBuf, y.rowStride, y.pixelStride, yRow, sx).toInt() and 0xFF
                val uVal = planeByte(
                    uBuf, u.rowStride, u.pixelStride,
                    uvRow, chromaXs[px],
                ).toInt() and 0xFF
                val vVal = planeByte(
                    vBuf, v.rowStride, v.pixelStride,
                    uvRow, chromaXs[px],
                ).toInt() and 0xFF
                out[op] = yuvToArgbPixel(
                    yVal,
                    uVal,
                    vVal,
                    limitedRange = limitedRange,
                    colorStandard = colorStandard,
                )
                op++
            }
        }
    }

    /**
     * `displayName` is used only in log messages.
     */
    enum class YuvColorStandard(val displayName: String) {
        BT601("BT.601"),
        BT709("BT.709"),
        BT2020("BT.2020"),
    }

    /**
     * 将 YUV 转为 ARGB，系数按 [colorStandard] 选取。
     * - [limitedRange]：TV 有限范围；先扩到全范围 Y 再乘系数。
     * - 否则按全范围公式。
     */
    internal fun yuvToArgbPixel(
        y: Int,
        u: Int,
        v: Int,
        limitedRange: Boolean,
        colorStandard: YuvColorStandard = YuvColorStandard.BT601,
    ): Int {
        // Chroma is centered on 128.
        val du = u - 128
        val dv = v - 128
        val r: Int
        val g: Int
        val b: Int
        if (limitedRange) {
            // Limited range: the offset of 16 is removed, with negatives clamped to 0, and the
            // math uses fixed point with 8 fractional bits, where +128 rounds before the shift.
            // y=16 with u=v=128 gives black; y=235 gives (219×298+128)>>8 = 255, white.
            val yFull = (y - 16).coerceAtLeast(0) * 298
            val (vR, uG, vG, uB) = when (colorStandard) {
                YuvColorStandard.BT601 -> arrayOf(409, 100, 208, 516)
                YuvColorStandard.BT709 -> arrayOf(459, 55, 136, 541)
                YuvColorStandard.BT2020 -> arrayOf(430, 48, 167, 548)
            }
            r = (yFull + vR * dv + 128) shr 8
            g = (yFull - uG * du - vG * dv + 128) shr 8
            b = (yFull + uB * du + 128) shr 8
        } else {
            val (vR, uG, vG, uB) = when (colorStandard) {
                YuvColorStandard.BT601 -> arrayOf(91881, 22554, 46802, 116130)
                YuvColorStandard.BT709 -> arrayOf(103206, 12276, 30679, 121609)
                YuvColorStandard.BT2020 -> arrayOf(96639, 10784, 37444, 123299)
            }
            // Full range keeps y as is and applies 16 fractional bits to the chroma terms only;
            // shifting a negative product rounds toward negative infinity. y=100 with u=v=128
            // gives gray (100,100,100).
            r = y + ((vR * dv) shr 16)
            g = y - ((uG * du + vG * dv) shr 16)
            b = y + ((uB * du) shr 16)
        }
        // Each channel is clamped to 0..255 and packed with opaque alpha as an ARGB_8888 int.
        return (0xFF shl 24) or
            (r.coerceIn(0, 255) shl 16) or
            (g.coerceIn(0, 255) shl 8) or
            b.coerceIn(0, 255)
    }

    private fun readColorRange(format: MediaFormat, fallback: Int): Int =
        if (format.containsKey(MediaFormat.KEY_COLOR_RANGE)) {
            format.getInteger(MediaFormat.KEY_COLOR_RANGE)
        } else {
            fallback
        }

    /** 按分辨率推测色彩标准：不超过 720×576 为 BT.601，否则 BT.709。 */
    internal fun fallbackColorStandard(width: Int, height: Int): YuvColorStandard =
        if (width <= 720 && height <= 576) YuvColorStandard.BT601 else YuvColorStandard.BT709

    /**
     * Maps the MediaFormat standard constants; any other value uses the fallback.
     */
    private fun readColorStandard(format: MediaFormat, fallback: YuvColorStandard): YuvColorStandard =
        if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
            when (format.getInteger(MediaFormat.KEY_COLOR_STANDARD)) {
                MediaFormat.COLOR_STANDARD_BT601_PAL,
                MediaFormat.COLOR_STANDARD_BT601_NTSC,
                -> YuvColorStandard.BT601
                MediaFormat.COLOR_STANDARD_BT709 -> YuvColorStandard.BT709
                MediaFormat.COLOR_STANDARD_BT2020 -> YuvColorStandard.BT2020
                else -> fallback
            }
        } else {
            fallback
        }

    private fun planeByte(
        buf: ByteBuffer,
        rowStride: Int,
        pixelStride: Int,
        row: Int,
        x: Int,
    ): Byte {
        // Long arithmetic keeps the offset from overflowing. For example, rowStride 1,088,
        // pixelStride 2, row 10 and x 5 give 10,890. An out-of-range index throws
        // IllegalArgumentException, which `convert` handles like any other MediaCodec failure.
        val idx = row.toLong() * rowStride + x.toLong() * pixelStride
        require(idx in 0 until buf.limit()) { "YUV 平面步长越界" }
        return buf.get(idx.toInt())
    }

    /**
     * Rejects empty JPEGs and any larger than 262,144 bytes.
     */
    internal fun isJpegFrameSizeAllowed(size: Int): Boolean =
        size in 1..MAX_FRAME_JPEG_BYTES
}
