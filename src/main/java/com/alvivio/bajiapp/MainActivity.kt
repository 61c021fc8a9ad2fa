package com.alvivio.bajiapp

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.ble.BleManager
import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.media.MarqueeItem
import com.alvivio.bajiapp.media.VideoConverter
import com.alvivio.bajiapp.net.BmjpHttpServer
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The app's main screen: a header with the badge link, and four pages behind the tab bar (media,
 * motion bindings with static hold, loop sequences, device). The jobs live in the small files
 * beside this one; this class holds their shared state and joins them to the views.
 */
class MainActivity : AppCompatActivity() {
    /** The transfer dialog's views (dialog_transfer). */
    class XferUi(
        val dialog: Dialog,
        val titleV: TextView,
        val tagV: TextView,
        var statusV: TextView,
        val bar: ProgressBar,
        val close: Button,
        val cont: Button,
        val recover: Button,
    ) {
        fun setProgress(p: Int) {
            bar.progress = p
        }
    }

    /** The badge's upload access point, as the badge reports it. */
    data class UploadApInfo(val ssid: String, val pass: String, val ip: String)

    /** A named loop sequence saved by the user. */
    data class LoopGroup(val key: String, val name: String, val ids: List<Long>)

    val ble: BleManager by lazy { LinkHolder.ble(this) }
    val httpServer: BmjpHttpServer get() = LinkHolder.httpServer

    var manualDisconnect = false
    var busy = false
    var screenOn = true
    var brightnessSending = false
    var staticHoldEnabled = false
    var motionSens = Protocol.MOTION_SENS_DEFAULT
    var deviceOnHotspot: Boolean
        get() = LinkHolder.deviceOnHotspot
        set(v) { LinkHolder.deviceOnHotspot = v }
    var reconnectJob: Job? = null
    var firmwareReminderJob: Job? = null
    var firmwareReminderGeneration = 0
    var uploadKeepAliveJob: Job? = null
    var uploadNetwork: Network?
        get() = LinkHolder.uploadNetwork
        set(v) { LinkHolder.uploadNetwork = v }
    var uploadNetworkCallback: ConnectivityManager.NetworkCallback?
        get() = LinkHolder.uploadNetworkCallback
        set(v) { LinkHolder.uploadNetworkCallback = v }
    var uploadApSsid: String?
        get() = LinkHolder.uploadApSsid
        set(v) { LinkHolder.uploadApSsid = v }
    var uploadApPass: String?
        get() = LinkHolder.uploadApPass
        set(v) { LinkHolder.uploadApPass = v }
    var uploadApIp: String?
        get() = LinkHolder.uploadApIp
        set(v) { LinkHolder.uploadApIp = v }
    var flowStatus: ((String) -> Unit)? = null
    var currentLoopIds: List<Long> = emptyList()
    var currentLoopGroupName: String? = null
    lateinit var backlight: SmartBacklight
    lateinit var btnScan: View
    lateinit var pickImage: ActivityResultLauncher<String>
    lateinit var pickVideo: ActivityResultLauncher<String>
    val PREVIEW_MAX_FRAMES = 90
    val PREVIEW_STRIDE = 1

    private lateinit var pages: List<View>
    private lateinit var tabs: List<TextView>
    private var mediaSelectToken = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg)
        pages = listOf(R.id.pageHome, R.id.pageDynamic, R.id.pageStartup, R.id.pageDevice).map { findViewById(it) }
        tabs = listOf(R.id.tabHome, R.id.tabDynamic, R.id.tabStartup, R.id.tabDevice).map { findViewById(it) }
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { showPage(i) } }
        showPage(0)
        findViewById<View>(R.id.btnHeaderSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        btnScan = findViewById(R.id.btnScan)
        backlight = SmartBacklightStore.load(this)
        pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) onImagePicked(uri) }
        pickVideo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) onVideoPicked(uri) }
        setupFirmware()
        updateDeviceUi()
    }

    override fun onResume() {
        super.onResume()
        AppUpdateReminder.checkWhenVisible(this)
    }

    /** Shows page [index] (0 media, 1 motion, 2 loop, 3 device) and marks its tab. */
    fun showPage(index: Int) {
        pages.forEachIndexed { i, page -> page.visibility = if (i == index) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { i, tab ->
            tab.isSelected = i == index
            tab.setTextColor(ContextCompat.getColor(this, if (i == index) R.color.term_green else R.color.dim))
        }
    }

    fun toast(msg: String) {
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }

    /** One line of the running flow's log; it goes to the open progress dialog, if any. */
    fun step(msg: String) {
        android.util.Log.i("baji", msg)
        flowStatus?.let { sink -> runOnUiThread { sink(msg) } }
    }

    // ---- Connection (J2-J5, J21)

    /** Shows the link state in the header and on the device page. */
    fun updateDeviceUi() {
        val connected = ble.isConnected
        val name = ble.connectedName ?: DevicePairStore.load(this)?.name
        val color = ContextCompat.getColor(this, if (connected) R.color.status_connected else R.color.status_disconnected)
        findViewById<View>(R.id.headerConnDot).background?.setTint(color)
        findViewById<View>(R.id.deviceStatusDot).background?.setTint(color)
        findViewById<TextView>(R.id.headerConnText).text =
            if (connected) name ?: getString(R.string.m_connected) else getString(R.string.not_connected)
        findViewById<TextView>(R.id.txtDeviceName).text =
            if (connected) name ?: getString(R.string.m_connected) else getString(R.string.no_device_connected)
        findViewById<TextView>(R.id.txtDeviceStatus).text =
            getString(if (connected) R.string.m_connected else R.string.not_connected_2)
        findViewById<View>(R.id.btnDisconnect).isEnabled = connected
    }

    fun startScanFlow() { TODO("issue 3") }
    fun showDevicePicker(list: List<BleManager.Found>) { TODO("issue 3") }
    fun startQuickConnectFlow(fallbackToScan: Boolean) { TODO("issue 3") }
    fun ensureLocationServiceThen(onOk: () -> Unit) { TODO("issue 3") }
    suspend fun scanForDevice(address: String, timeoutMs: Long): BleManager.Found? { TODO("issue 3") }
    fun migrateMediaCacheForConnectedDevice(name: String, foundName: String? = null) { TODO("issue 3") }
    suspend fun refreshFirmwareVersion() { TODO("issue 3") }

    // ---- Media and transfers (J6-J12)

    private fun onImagePicked(uri: Uri) { TODO("issue 4") }
    private fun onVideoPicked(uri: Uri) { TODO("issue 4") }
    suspend fun loadStartupMedia(force: Boolean) { TODO("issue 4") }
    fun isLatestMediaSelectToken(token: Int): Boolean = token == mediaSelectToken
    fun isUploadSubnetIp(host: String, apIp: String): Boolean { TODO("issue 4") }
    fun transferTimeoutMs(blobSize: Int): Long { TODO("issue 4") }
    suspend fun ensureHotspotReady(): Boolean { TODO("issue 4") }
    suspend fun sendVideoChannel(): Boolean { TODO("issue 4") }
    suspend fun waitTransferResult(
        terminal: Set<Int>,
        timeoutMs: Long,
        operation: Int,
        requestId: Int,
        onProgress: (Int) -> Unit,
    ): Protocol.TransferStatus { TODO("issue 4") }
    suspend fun waitImageStatus(
        finals: Set<Int>,
        timeoutMs: Long,
        logUpdates: Boolean,
        expectedOperation: Int?,
        expectedRequestId: Int?,
    ): Int { TODO("issue 4") }
    /** Runs one flow at a time; a failure is shown as a toast. (Minimal, branch ota; branch xfer's replaces it.) */
    suspend fun runGuarded(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            toast(localizeError(t))
        } finally {
            busy = false
        }
    }
    suspend fun closeTransferSession() { TODO("issue 4") }
    suspend fun requestDeviceUploadApClose() { TODO("issue 4") }
    suspend fun releaseUploadNetwork() { TODO("issue 4") }
    suspend fun sendImageFlow(uri: Uri, rotationDeg: Int) { TODO("issue 4") }
    suspend fun sendVideoFlow(uri: Uri) { TODO("issue 4") }
    suspend fun sendMarqueeFlow(item: MarqueeItem) { TODO("issue 4") }

    // ---- Loop sequences, motion bindings, static hold (J13-J15)

    fun loopGroupNameForIds(ids: List<Long>, groupName: String?): String? { TODO("issue 5") }
    fun renderMotionSens() { TODO("issue 5") }
    fun renderStaticHold() { TODO("issue 5") }
    suspend fun loadStaticHold() { TODO("issue 5") }
    fun mediaIdLabel(id: Long): String { TODO("issue 5") }

    // ---- Device page (J16-J20)

    fun updateScreenButtons() { TODO("issue 6") }
    suspend fun setScreenPowerAndVerify(on: Boolean): Boolean { TODO("issue 6") }
    fun onToggleChanged(
        toggle: Switch,
        view: View,
        t1: TextView,
        t2: TextView,
        t3: TextView,
        t4: TextView,
        t5: TextView,
        button: CompoundButton,
        isChecked: Boolean,
    ) { TODO("issue 6") }
    fun handleCalibrationStatus(status: Protocol.CalibrationStatus) { TODO("issue 6") }

    // ---- Firmware (J22-J24)

    lateinit var pickFirmware: ActivityResultLauncher<String>

    /** The upgrade button runs the online update; a long press picks a firmware file. */
    private fun setupFirmware() {
        pickFirmware = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) lifecycleScope.launch { FirmwarePickCoroutine(this@MainActivity, uri).run() }
        }
        val button = findViewById<View>(R.id.btnFirmwareUpgrade)
        button.setOnClickListener { lifecycleScope.launch { runFirmwareUpgrade() } }
        button.setOnLongClickListener { pickFirmware.launch("*/*"); true }
    }

    /** Starts this connection's reminder loop; a newer generation ends an older loop. */
    fun scheduleAutomaticFirmwareReminder() {
        firmwareReminderJob?.cancel()
        val generation = ++firmwareReminderGeneration
        firmwareReminderJob = lifecycleScope.launch { FirmwareReminderLoop(generation, this@MainActivity)(this) }
    }

    /** Checks the badge's firmware once; a newer one is offered in a dialog, a failure is only logged. */
    suspend fun checkAutomaticFirmwareReminder(generation: Int) {
        val device = Ref.ObjectRef<JieliFirmwareUpdater.DeviceInfo?>()
        val update = Ref.ObjectRef<JieliFirmwareUpdater.UpdateInfo?>()
        try {
            val dev = JieliFirmwareUpdater.parseDeviceInfo(ble.readChar(Protocol.CHAR_DEVICE_INFO)).also { device.element = it }
            update.element = withCloudNetwork { JieliFirmwareUpdater.check(this, dev) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return step(getString(R.string.mf_auto_check_failed_1_s, localizeError(e)))
        }
        val dev = device.element!!
        val info = update.element!!
        if (generation != firmwareReminderGeneration || !ble.isConnected || !info.updateAvailable) return
        step(getString(R.string.m_auto_check_found_new_device))
        showFirmwareReminder(dev, info, FirmwareReminderAction(this, device, update))
    }

    /** Downloads [update] over an internet network, serves it with its manifest and has the badge fetch it. */
    suspend fun downloadAndSendOnlineFirmware(
        device: JieliFirmwareUpdater.DeviceInfo?,
        update: JieliFirmwareUpdater.UpdateInfo?,
    ) {
        val dev = device ?: return
        val info = update ?: return
        JieliFirmwareUpdater.validateUpdateInfo(dev, info)
        val ui = openXfer(getString(R.string.firmware_update))
        try {
            JieliFirmwareUpdater.report(this, dev, info, "downloading", getString(R.string.m_downloading_firmware))
            val file = withCloudNetwork {
                JieliFirmwareUpdater.downloadFirmware(this, info, FirmwareDownloadProgress(Ref.IntRef().apply { element = -1 }, ui, this))
            }
            step(getString(R.string.m_firmware_download_complete))
            JieliFirmwareUpdater.report(this, dev, info, "downloaded", getString(R.string.m_firmware_download_complete))
            if (!sendVideoChannel()) throw LocalizedError(R.string.m_transfer_channel_isn_t_ready, arrayOf(), "no channel")
            deliverFirmware(ui, dev, info, file)
            JieliFirmwareUpdater.report(this, dev, info, "success", getString(R.string.m_firmware_delivered_device))
            closeTransferSession()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            JieliFirmwareUpdater.report(this, dev, info, "failed", localizeError(e))
            throw e
        }
    }

    /** Reads the badge's device info, checks the update server and sends a newer firmware. */
    suspend fun sendOnlineFirmwareFlow() {
        if (!ble.isConnected) return toast(getString(R.string.m_check_device_connection_try_again))
        step(getString(R.string.m_checking_firmware_updates))
        val device = JieliFirmwareUpdater.parseDeviceInfo(ble.readChar(Protocol.CHAR_DEVICE_INFO))
        val update = withCloudNetwork { JieliFirmwareUpdater.check(this, device) }
        if (!update.updateAvailable) return toast(getString(R.string.mf_firmware_up_date_1_s, device.versionName))
        downloadAndSendOnlineFirmware(device, update)
    }

    /** A picked file carries no server manifest or signature, so this release refuses it. */
    suspend fun sendFirmwareFlow(uri: Uri) {
        step(getString(R.string.m_manual_firmware_has_no_server))
        throw LocalizedError(R.string.m_manual_firmware_update_disabled_release, arrayOf(), "manual firmware: $uri")
    }

    companion object {
        /** Image statuses that end a firmware transfer (p_img_fw_*): received, or one of its failures. */
        val FIRMWARE_FINAL_STATUS: Set<Int> = (0x08..0x12).toSet()

        /** Rotation in tenths of a degree as shown, e.g. 5 gives "+0.5°". */
        fun setupInstallRotationLabel(tenths: Int): CharSequence =
            String.format(Locale.US, "%+.1f°", tenths / 10f)

        /** Shows, places and, when [persist] is set, saves an install rotation in tenths. */
        fun setupInstallRotationApply(activity: MainActivity, txt: TextView, seek: SeekBar, tenths: Int, persist: Boolean) {
            val v = tenths.coerceIn(-450, 450)
            txt.text = setupInstallRotationLabel(v)
            seek.progress = v + 450
            if (persist) AppPrefs.setInstallRotationTenths(activity, v)
        }
    }
}
