/*
 * Records scan results in a shared concurrent map keyed by device address, so a repeat sighting
 * replaces the earlier entry.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.BleManager
import java.util.concurrent.ConcurrentHashMap

internal class FoundDeviceCollector(
    private val found: ConcurrentHashMap<String, BleManager.Found>
) : (BleManager.Found) -> Unit {
    override fun invoke(f: BleManager.Found) {
        found[f.device.address] = f
    }
}
