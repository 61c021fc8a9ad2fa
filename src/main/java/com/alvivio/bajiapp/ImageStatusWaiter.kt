package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol
import java.util.UUID

/**
 * Matches IMAGE_STATUS notifications. When [expectedRequestId] is set, only versioned frames
 * of that request and operation are considered.
 */
internal class ImageStatusWaiter(
    private val expectedOperation: Int?,
    private val expectedRequestId: Int?,
    private val activity: MainActivity,
    private val finals: Set<Int>,
    private val logUpdates: Boolean,
) {
    /** True once a matching frame reports one of [finals]. */
    fun isFinal(notification: Pair<UUID, ByteArray>): Boolean {
        val (char, value) = notification
        if (char != Protocol.CHAR_IMAGE_STATUS) return false
        // Frames that fail to parse are ignored rather than treated as final.
        val statusFrame = Protocol.parseTransferStatus(value) ?: return false
        // Without a request id, any parseable status frame counts, versioned or not, whatever its
        // operation.
        if (expectedRequestId != null) {
            val matchesTransaction = statusFrame.versioned &&
                statusFrame.operation == expectedOperation &&
                statusFrame.requestId == expectedRequestId
            if (!matchesTransaction) return false
        }

        val status = statusFrame.status
        // Every matching frame is logged, final or not, before the final check.
        if (logUpdates) {
            activity.step(
                activity.getString(
                    R.string.mf_device_status_1_s,
                    Protocol.imageStatusText(activity, status)
                )
            )
        }
        return finals.contains(status)
    }
}
