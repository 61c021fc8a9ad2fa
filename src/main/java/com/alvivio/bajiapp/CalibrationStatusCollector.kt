/*
 * Receives characteristic notifications as UUID and byte pairs, and passes only image-status
 * payloads that parse as calibration status on to the activity.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

internal class CalibrationStatusCollector(
    private val activity: MainActivity
) : FlowCollector<Pair<UUID, ByteArray>> {
    override suspend fun emit(value: Pair<UUID, ByteArray>) {
        val (uuid, bytes) = value
        if (uuid != Protocol.CHAR_IMAGE_STATUS) return
        // Payloads that fail to parse are dropped.
        val status = Protocol.parseCalibrationStatus(bytes) ?: return
        activity.handleCalibrationStatus(status)
    }
}
