/*
 * Used by TransferPairFlow, which wraps each of its collectors in this filter; pairs from other
 * characteristics are dropped, and emit suspends while the downstream collector handles a match.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol
import java.util.UUID

import kotlinx.coroutines.flow.FlowCollector

/** Passes only IMAGE_STATUS notifications on to [downstream]. */
internal class TransferPairCollector(
    private val downstream: FlowCollector<Pair<UUID, ByteArray>>,
) : FlowCollector<Pair<UUID, ByteArray>> {
    override suspend fun emit(value: Pair<UUID, ByteArray>) {
        if (value.first == Protocol.CHAR_IMAGE_STATUS) {
            downstream.emit(value)
        }
    }
}
