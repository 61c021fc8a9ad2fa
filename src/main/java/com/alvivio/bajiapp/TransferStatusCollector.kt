package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

import kotlinx.coroutines.flow.FlowCollector

/** Passes on only versioned status frames of the expected operation and request. */
internal class TransferStatusCollector(
    private val downstream: FlowCollector<Protocol.TransferStatus>,
    private val expectedOperation: Int,
    private val expectedRequestId: Int,
) : FlowCollector<Protocol.TransferStatus> {
    override suspend fun emit(value: Protocol.TransferStatus) {
        // Unversioned frames are always dropped, even when operation and request id match;
        // mismatched frames vanish silently.
        if (value.versioned && value.operation == expectedOperation && value.requestId == expectedRequestId) {
            downstream.emit(value)
        }
    }
}
