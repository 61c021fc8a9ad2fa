/*
 * Retries connecting to the stored device until a time budget runs out. On success it finishes the
 * post-connect setup on the activity; otherwise it shows a toast or falls back to a manual scan.
 * Each attempt scans up to 9 s for the stored address, tries to connect, and waits 2 s before the
 * next try. A live connection, a manual disconnect or the busy flag ends the loop quietly.
 */
package com.alvivio.bajiapp

import android.util.Log

import com.alvivio.bajiapp.ble.BleManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class AutoReconnectLoop(
    private val maxDurationMs: Long,
    private val activity: MainActivity,
    private val record: DevicePairStore.Record,
    private val fallbackToScan: Boolean,
    private val showStartToast: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val deadline = System.currentTimeMillis() + maxDurationMs
        var attempt = 0
        var match: BleManager.Found? = null
        while (System.currentTimeMillis() < deadline) {
            // Returning here skips every toast and fallback below.
            if (activity.ble.isConnected || activity.manualDisconnect || activity.busy) return
            // Bluetooth being off does not count as an attempt, and the loop polls every 3 s until
            // the deadline.
            if (!activity.ble.bluetoothEnabled) { delay(3000); continue }
            attempt++
            Log.i("baji", "自动重连设备… 第 $attempt 次")
            val found = activity.scanForDevice(record.address, 9_000)
            if (found != null && activity.ble.connect(found.device, found.name)) {
                match = found
                break
            }
            delay(2_000)
        }
        if (match != null) {
            activity.manualDisconnect = false
            activity.migrateMediaCacheForConnectedDevice(record.name, match.name)
            DevicePairStore.save(activity, match.name, match.device.address)
            activity.updateDeviceUi()
            // A failure while loading startup media is swallowed, so the remaining setup steps and
            // the success toast still run.
            runCatching { activity.loadStartupMedia(false) }
            activity.refreshFirmwareVersion()
            activity.loadBrightness(afterConnect = true)
            activity.scheduleAutomaticFirmwareReminder()
            activity.toast(activity.getString(R.string.m_device_reconnected))
            return
        }
        // Reached only when the deadline passed without a connection, so the flags are checked
        // again before scanning.
        if (fallbackToScan && !activity.ble.isConnected && !activity.manualDisconnect && !activity.busy) {
            activity.toast(activity.getString(R.string.m_auto_connect_failed_please_pick))
            activity.startScanFlow()
        } else if (showStartToast && !activity.ble.isConnected) {
            activity.toast(activity.getString(R.string.m_last_device_not_found_make))
        }
    }
}
