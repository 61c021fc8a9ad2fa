/*
 * Filtered view of a notification flow: each collect wraps the caller's collector in a
 * TransferPairCollector, so only IMAGE_STATUS pairs reach it.
 */
package com.alvivio.bajiapp

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TransferPairFlow(
    private val upstream: Flow<Pair<UUID, ByteArray>>,
) : Flow<Pair<UUID, ByteArray>> {
    override suspend fun collect(collector: FlowCollector<Pair<UUID, ByteArray>>) {
        upstream.collect(TransferPairCollector(collector))
    }
}
