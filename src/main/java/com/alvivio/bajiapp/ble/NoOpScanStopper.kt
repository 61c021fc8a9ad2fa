/*
 * A stop action that does nothing, so callers may always invoke it.
 */
package com.alvivio.bajiapp.ble

/**
 * A no-op callable: BleManager.startScan hands it back as the stop action when there is no scanner.
 */
internal object NoOpScanStopper : () -> Unit {
    override fun invoke() = Unit
}
