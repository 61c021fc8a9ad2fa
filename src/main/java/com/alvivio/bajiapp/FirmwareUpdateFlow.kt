package com.alvivio.bajiapp

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.ble.Protocol
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs [block] while an internet network is requested (CloudNetworkCallback), beside the badge's upload network. */
internal suspend fun <T> MainActivity.withCloudNetwork(block: suspend () -> T): T {
    val cm = getSystemService(ConnectivityManager::class.java)
    val callback = CloudNetworkCallback()
    cm.requestNetwork(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback)
    try {
        return block()
    } finally {
        runCatching { cm.unregisterNetworkCallback(callback) }
    }
}

/** Offers [info] to the user: "Update now" runs [action], "Remind later" is reported as deferred. */
internal fun MainActivity.showFirmwareReminder(
    dev: JieliFirmwareUpdater.DeviceInfo,
    info: JieliFirmwareUpdater.UpdateInfo,
    action: () -> Unit,
) {
    val builder = AlertDialog.Builder(this)
        .setTitle(if (info.forceUpdate) R.string.m_required_device_firmware_update else R.string.m_device_firmware_update_available)
        .setMessage(getString(R.string.mf_firmware_1_s_update_2, dev.versionName, info.versionName ?: info.versionCode.toString()) +
            (info.releaseNotes?.let { "\n\n$it" } ?: "") + if (info.forceUpdate) "" else getString(R.string.m_n_nif_choose_remind_later))
        .setPositiveButton(R.string.m_update_now) { _, _ -> action() }
        .setCancelable(!info.forceUpdate)
    if (!info.forceUpdate) {
        builder.setNegativeButton(R.string.m_remind_later) { _, _ ->
            toast(getString(R.string.mf_reminder_set_1_s_will, info.versionName ?: ""))
            lifecycleScope.launch {
                JieliFirmwareUpdater.report(this@showFirmwareReminder, dev, info, "deferred", getString(R.string.m_user_chose_update_later_firmware))
            }
        }
    }
    builder.show()
}

/**
 * Serves [file] with its device manifest, writes its URL to CHAR_IMAGE_CONTROL (the legacy form for v1
 * manifests) and waits for the badge's final firmware status.
 */
internal suspend fun MainActivity.deliverFirmware(
    ui: MainActivity.XferUi,
    dev: JieliFirmwareUpdater.DeviceInfo,
    info: JieliFirmwareUpdater.UpdateInfo,
    file: File,
) {
    step(getString(R.string.m_preparing_firmware_file))
    val path = "/fw-${info.versionCode}.ufw"
    val host = badgeFacingHost()
    withContext(Dispatchers.IO) { httpServer.ensureStarted() }
    httpServer.serveFirmware(path, file, JieliFirmwareUpdater.buildDeviceManifest(info))
    val requested = AtomicBoolean(false)
    httpServer.onRequest = SendFirmwareDeviceRequestedCallback(requested, this)
    httpServer.onServed = SendFirmwareFinishedCallback(this)
    val url = "http://$host:${httpServer.port}$path"
    val requestId = transferRequestIds.incrementAndGet()
    step(getString(R.string.m_transferring_firmware_device))
    try {
        val status = coroutineScope {
            val wait = async(start = CoroutineStart.UNDISPATCHED) { waitFirmwareFinalStatus(dev, requestId) }
            val command = if (dev.legacyManifestV1) Protocol.legacyFirmwareUrl(url) else Protocol.firmwareUrl(url, requestId)
            writeOrFail(Protocol.CHAR_IMAGE_CONTROL, command, R.string.m_couldn_t_write_update_command)
            wait.await()
        }
        when (status) {
            0x08 -> Unit
            -1 -> throw LocalizedError(
                if (requested.get()) R.string.m_device_didn_t_confirm_firmware else R.string.m_no_response_from_device_check,
                arrayOf(), "no final status",
            )
            else -> throw IllegalStateException(Protocol.imageStatusText(this, status))
        }
    } finally {
        httpServer.onRequest = null
        httpServer.onServed = null
    }
    ui.setProgress(100)
    step(getString(R.string.m_firmware_delivered_device))
    toast(getString(R.string.m_firmware_delivered_device))
}
