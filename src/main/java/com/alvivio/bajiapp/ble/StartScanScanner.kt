package com.alvivio.bajiapp.ble

/**
 * A no-op callable, private to this file; invoking it does nothing.
 */
private object StartScanScanner : () -> Unit {
    override fun invoke() = Unit
}
