package com.alvivio.bajiapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.ble.BleManager
import kotlinx.coroutines.launch

/**
 * Wires the link controls: btnScan scans; the header pill opens the device page while connected, else
 * quick-connects to the saved badge (or scans when there is none); btnDisconnect disconnects. The saved badge
 * is reconnected at launch and after a link drop that the user did not ask for.
 */
internal fun MainActivity.setupConnection() {
    val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    var afterGrant: (() -> Unit)? = null
    val ask = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) afterGrant?.invoke() else toast(getString(R.string.perm_denied_msg))
    }
    // Runs [now] when the permissions are held; otherwise asks for them and runs [then] once granted.
    fun withPermissions(then: () -> Unit, now: () -> Unit = then) {
        if (perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) now()
        else { afterGrant = then; ask.launch(perms) }
    }
    val scan = { withPermissions(AskPermsScanAction(this)) { ensureLocationServiceThen(onOk = ScanFlowAction(this)) } }
    btnScan.setOnClickListener { scan() }
    findViewById<View>(R.id.headerConnPill).setOnClickListener {
        when {
            ble.isConnected -> showPage(3)
            DevicePairStore.load(this) == null -> scan()
            else -> withPermissions(QuickConnectPermsAction(true, this))
        }
    }
    findViewById<View>(R.id.btnDisconnect).setOnClickListener {
        manualDisconnect = true
        reconnectJob?.cancel()
        lifecycleScope.launch { DisconnectCoroutine(this@setupConnection).run() }
    }
    ble.onRssi = { r -> runOnUiThread { findViewById<TextView>(R.id.txtDeviceRssi).text = getString(R.string.format_rssi, r) } }
    ble.onDisconnected = {
        runOnUiThread {
            updateDeviceUi()
            if (!manualDisconnect) startAutoReconnect(showStartToast = false)
        }
    }
    if (!ble.isConnected) startAutoReconnect(showStartToast = true)
    // A new activity on a live link (a turn of the phone, Back and reopen) shows the badge's state as after a connect.
    else lifecycleScope.launch { loadStartupMedia(false); refreshFirmwareVersion(); loadBrightness(afterConnect = false) }
}

/** Runs AutoReconnectLoop for the saved badge (reconnectJob) when the auto-reconnect setting is on. */
internal fun MainActivity.startAutoReconnect(showStartToast: Boolean) {
    val record = DevicePairStore.load(this) ?: return
    if (!AppPrefs.autoReconnect(this)) return
    if (showStartToast) toast(getString(R.string.mf_auto_connecting_1_s, record.name))
    reconnectJob?.cancel()
    val loop = AutoReconnectLoop(60_000, this, record, fallbackToScan = false, showStartToast = showStartToast)
    reconnectJob = lifecycleScope.launch { loop(this) }
}

/** Opens the connect log (dialog_progress) and runs connectAndSetup for [target] with StartConnectSink as flowStatus. */
internal fun MainActivity.openConnectDialog(quick: Boolean, target: BleManager.Found, fallbackToScan: Boolean) {
    val view = layoutInflater.inflate(R.layout.dialog_progress, null)
    val dialog = AlertDialog.Builder(this).setView(view).setCancelable(false).show()
    val btnClose = view.findViewById<Button>(R.id.btnCloseProgress)
    btnClose.setOnClickListener { flowStatus = null; dialog.dismiss() }
    flowStatus = StartConnectSink(view.findViewById(R.id.progressLog), view.findViewById(R.id.progressScroll))
    lifecycleScope.launch { connectAndSetup(quick, target, fallbackToScan, dialog, view.findViewById(R.id.caretView), btnClose) }
}
