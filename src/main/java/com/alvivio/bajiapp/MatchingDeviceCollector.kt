/*
 * Scan-result callback that stores the first found device whose address matches the wanted one
 * into a shared AtomicReference, which the caller reads after the scan.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.BleManager

import java.util.concurrent.atomic.AtomicReference

internal class MatchingDeviceCollector(
    private val address: String,
    private val exactHit: AtomicReference<BleManager.Found?>,
) : (BleManager.Found) -> Unit {
    override fun invoke(found: BleManager.Found) {
        // Addresses are compared ignoring case, so "aa:bb" matches "AA:BB".
        if (found.device.address.equals(address, ignoreCase = true)) {
            // Only the first matching result is kept; later matches never overwrite it.
            exactHit.compareAndSet(null, found)
        }
    }
}
