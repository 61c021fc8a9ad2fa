/*
 * Connects to a chosen BLE device, logging each step to a progress dialog. If the connection
 * fails, a quick attempt with fallback closes the dialog and restarts scanning. Any other failure
 * leaves the dialog open with a failure status and a close button. On success, the device is
 * saved, and media, firmware version and brightness are loaded before the dialog closes.
 */
package com.alvivio.bajiapp

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alvivio.bajiapp.ble.BleManager
import kotlinx.coroutines.delay

internal suspend fun MainActivity.connectAndSetup(
    quick: Boolean,
    target: BleManager.Found,
    fallbackToScan: Boolean,
    dialog: Dialog,
    caret: TextView,
    btnClose: Button
) {
    step(
        if (quick) getString(R.string.mf_quick_connect_1_s, target.name)
        else getString(R.string.mf_connect_1_s, target.name)
    )
    // Drop any running reconnect job before starting this connection.
    reconnectJob?.cancel()
    reconnectJob = null
    val ok = ble.connect(target.device, target.name)
    updateDeviceUi()
    if (!ok) {
        if (quick && fallbackToScan) {
            step(getString(R.string.m_quick_connect_failed_scanning_instead))
            delay(600)
            flowStatus = null
            dialog.dismiss()
            startScanFlow()
        } else {
            step(getString(R.string.m_connection_failed_close_try_again))
            caret.setText(R.string.status_link_failed)
            caret.setTextColor(ContextCompat.getColor(this, R.color.acc))
            btnClose.visibility = View.VISIBLE
        }
        return
    }
    migrateMediaCacheForConnectedDevice(target.name)
    // The name and address are stored only after a successful connect.
    DevicePairStore.save(this, target.name, target.device.address)
    manualDisconnect = false
    step(getString(R.string.mf_connected_mtu_1_s, ble.mtu.toString()))
    step(getString(R.string.m_bluetooth_control_channel_ready))
    step(getString(R.string.m_ready_upload_media))
    loadStartupMedia(false)
    refreshFirmwareVersion()
    loadBrightness(afterConnect = true)
    scheduleAutomaticFirmwareReminder()
    caret.setText(R.string.status_ble_ready)
    delay(800)
    flowStatus = null
    dialog.dismiss()
}
