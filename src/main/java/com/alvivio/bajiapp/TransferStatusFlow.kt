/*
 * Filters a TransferStatus flow to versioned frames of one operation and request id by wrapping
 * each collector in a TransferStatusCollector; the constructor takes the request id before the
 * operation.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TransferStatusFlow(
    private val expectedRequestId: Int,
    private val upstream: Flow<Protocol.TransferStatus>,
    private val expectedOperation: Int,
) : Flow<Protocol.TransferStatus> {
    override suspend fun collect(collector: FlowCollector<Protocol.TransferStatus>) {
        upstream.collect(TransferStatusCollector(collector, expectedOperation, expectedRequestId))
    }
}
