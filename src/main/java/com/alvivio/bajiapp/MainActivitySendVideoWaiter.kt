package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

/** Wait for the outcome that ends a video transfer, or its timeout. */
internal suspend fun MainActivity.waitForVideoTransfer(blob: ByteArray, requestId: Int, xfer: MainActivity.XferUi) =
    waitTransferResult(
        terminal = setOf(2, 3, 5),
        timeoutMs = transferTimeoutMs(blob.size),
        operation = Protocol.IMG_CMD_VIDEO_URL.toInt(),
        requestId = requestId,
        onProgress = { xfer.setProgress(it) },
    )
