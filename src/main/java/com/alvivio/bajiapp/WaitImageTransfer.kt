package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

/** Waits for the result of an image transfer, forwarding progress to the transfer UI. */
internal suspend fun MainActivity.waitImageTransfer(requestId: Int, xfer: MainActivity.XferUi): Protocol.TransferStatus =
    waitTransferResult(
        setOf(2, 3, 5), 30_000L,
        Protocol.IMG_CMD_IMAGE_URL.toInt(), requestId,
        onProgress = ImageXferProgress(xfer),
    )
