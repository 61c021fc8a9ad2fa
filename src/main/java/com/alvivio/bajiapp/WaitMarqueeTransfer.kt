package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

/** Waits for a marquee transfer with progress and a timeout scaled to the blob size. */
internal suspend fun MainActivity.waitMarqueeTransfer(blob: ByteArray, requestId: Int, xfer: MainActivity.XferUi): Protocol.TransferStatus {
    // Timeout grows with blob size, unlike the fixed 30-second wait for images.
    val timeout = transferTimeoutMs(blob.size)
    return waitTransferResult(
        setOf(2, 3, 5), timeout,
        Protocol.IMG_CMD_VIDEO_URL.toInt(), requestId,
        onProgress = MarqueeXferProgress(xfer),
    )
}
