/*
 * Waits 5 seconds, stops the scan and re-enables the scan button. It then shows a toast if the map
 * is empty, or a device picker built from a snapshot of its values.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.BleManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

internal suspend fun MainActivity.finishScan(stop: () -> Unit, found: ConcurrentHashMap<String, BleManager.Found>) {
    delay(5000)
    stop()
    btnScan.isEnabled = true
    val list = found.values.toList()
    if (list.isEmpty()) toast(getString(R.string.m_no_device_found_make_sure)) else showDevicePicker(list)
}
