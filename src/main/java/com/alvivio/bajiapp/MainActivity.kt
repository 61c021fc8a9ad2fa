/*
 * Runs the badge app's single screen and holds the state that the extension functions in the
 * neighbouring files share: link flags, the open transfer dialog, the running flow's job and the
 * upload network fields. The upload network, AP credentials, hotspot flag, HTTP server and BLE
 * manager are properties that read and write LinkHolder, so they are not stored in this object;
 * the per-screen flags live here. onCreate wires the views once, registers the result launchers
 * and ends by drawing the link state. Video picks and subtitle sends go through runGuarded, which
 * allows one flow at a time. Transfer sessions end in closeTransferSession, which tells the badge
 * to stop its upload AP, drops the upload network and hotspot, and clears the served payload.
 */
package com.alvivio.bajiapp

import android.app.Dialog
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.ble.BleManager
import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.media.BuiltinMedia
import com.alvivio.bajiapp.media.MarqueeItem
import com.alvivio.bajiapp.media.MediaCache
import com.alvivio.bajiapp.media.MediaUtil
import com.alvivio.bajiapp.media.VideoConverter
import com.alvivio.bajiapp.net.BmjpHttpServer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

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

    /**
     * Fetched from LinkHolder on first access rather than at construction, because the activity
     * cannot act as a context before it is created; every later access returns the same instance.
     */
    val ble: BleManager by lazy { LinkHolder.ble(this) }
    /**
     * A getter with no backing field, so every read goes to LinkHolder's current server.
     */
    val httpServer: BmjpHttpServer get() = LinkHolder.httpServer

    /**
     * While set, runGuarded's finally block does not start an automatic reconnect after a flow
     * ends with the link down.
     */
    var manualDisconnect = false
    /**
     * Set for the length of one runGuarded block; a second call while it is set only shows a toast
     * and returns.
     */
    var busy = false
    /**
     * Read by updateScreenButtons; confirmScreenOn sets it only after the badge's brightness
     * read-back confirms the wake.
     */
    var screenOn = true
    var brightnessSending = false
    var staticHoldEnabled = false
    var motionSens = Protocol.MOTION_SENS_DEFAULT
    /**
     * Cleared by releaseUploadNetwork together with the rest of the upload state.
     */
    var deviceOnHotspot: Boolean
        get() = LinkHolder.deviceOnHotspot
        set(v) { LinkHolder.deviceOnHotspot = v }
    var reconnectJob: Job? = null
    var firmwareReminderJob: Job? = null
    /**
     * Raised by scheduleAutomaticFirmwareReminder for each new loop;
     * checkAutomaticFirmwareReminder drops a result whose generation no longer matches.
     */
    var firmwareReminderGeneration = 0
    /**
     * Cancelled and nulled first in releaseUploadNetwork.
     */
    var uploadKeepAliveJob: Job? = null
    /**
     * Non-null means the process may be bound to this network; releaseUploadNetwork unbinds the
     * process only in that case.
     */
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
    /**
     * requestDeviceUploadApClose treats a non-null IP as the sign that the badge's own AP is
     * carrying the transfer, so this must be cleared only after that request is made.
     */
    var uploadApIp: String?
        get() = LinkHolder.uploadApIp
        set(v) { LinkHolder.uploadApIp = v }
    /**
     * The sink for step(): the open progress dialog sets it, and step posts each message to the UI
     * thread before calling it.
     */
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
    /**
     * Each new media selection is expected to take a fresh value; isLatestMediaSelectToken lets a
     * result carrying an older value tell that it has been superseded.
     */
    internal var mediaSelectToken = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg)
        // The two id lists are in the same order, so index i pairs pages[i] with tabs[i]; showPage
        // and the tab click listeners depend on that pairing.
        pages = listOf(R.id.pageHome, R.id.pageDynamic, R.id.pageStartup, R.id.pageDevice).map { findViewById(it) }
        tabs = listOf(R.id.tabHome, R.id.tabDynamic, R.id.tabStartup, R.id.tabDevice).map { findViewById(it) }
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { showPage(i) } }
        showPage(0)
        findViewById<View>(R.id.btnHeaderSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        btnScan = findViewById(R.id.btnScan)
        backlight = SmartBacklightStore.load(this)
        // Result launchers have to be registered during onCreate, before the activity is started;
        // a cancelled pick delivers a null uri and ends the pick session instead of opening a
        // preview.
        pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) onImagePicked(uri) else endPickSession() }
        pickVideo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) onVideoPicked(uri) else endPickSession() }
        setupXfer()
        setupDevicePage()
        setupConnection()
        setupFirmware()
        setupPages()
        // Runs after every setup step, so the header and device page show the current BLE state as
        // soon as the screen appears.
        updateDeviceUi()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including coming back from SettingsActivity.
        AppUpdateReminder.checkWhenVisible(this)
    }

    /** Shows page [index] (0 media, 1 motion, 2 loop, 3 device) and marks its tab. */
    fun showPage(index: Int) {
        // An index outside 0..3 hides every page and selects no tab.
        pages.forEachIndexed { i, page -> page.visibility = if (i == index) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { i, tab ->
            tab.isSelected = i == index
            tab.setTextColor(ContextCompat.getColor(this, if (i == index) R.color.term_green else R.color.dim))
        }
    }

    fun toast(msg: String) {
        // Wrapped in runOnUiThread so coroutines on other dispatchers can call it; the return type
        // is Unit, so callers write "return toast(...)" to exit early.
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }

    /** One line of the running flow's log; it goes to the open progress dialog, if any. */
    fun step(msg: String) {
        // Every message is logged, whether or not a dialog is listening.
        android.util.Log.i("baji", msg)
        flowStatus?.let { sink -> runOnUiThread { sink(msg) } }
    }

    // ---- Connection

    private var rssiJob: Job? = null

    /** Shows the link state in the header and on the device page. */
    fun updateDeviceUi() {
        val connected = ble.isConnected
        // Prefers the name the live link reports and falls back to the saved pairing record; when
        // both are missing, a connected badge is shown with the generic connected text.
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
        // While connected, the RSSI is read every 5 s (ble.onRssi shows it) until a read goes unanswered.
        if (!connected) findViewById<TextView>(R.id.txtDeviceRssi).text = ""
        else if (rssiJob?.isActive != true) {
            // Being in lifecycleScope, the loop is also cancelled when the activity is destroyed.
            rssiJob = lifecycleScope.launch { while (ble.isConnected && ble.readRssi()) delay(5_000) }
        }
    }

    /** Scans for badges for 5 s; finishScan then shows the picker, or the "no device" hint. */
    fun startScanFlow() {
        // toast returns Unit, so this both shows the hint and leaves without scanning.
        if (!ble.bluetoothEnabled) return toast(getString(R.string.m_turn_bluetooth_first))
        btnScan.isEnabled = false
        // A concurrent map because the scan collector fills it while finishScan's coroutine reads
        // it.
        val found = ConcurrentHashMap<String, BleManager.Found>()
        // startScan returns the function that stops the scan; finishScan receives it so it can end
        // the scan after its wait.
        val stop = ble.startScan(FoundDeviceCollector(found))
        toast(getString(R.string.m_scanning))
        lifecycleScope.launch { finishScan(stop, found) }
    }

    /** Lists the found badges (dialog_scan, one row_device each, strongest first); a tap connects. */
    fun showDevicePicker(list: List<BleManager.Found>) {
        val view = layoutInflater.inflate(R.layout.dialog_scan, null)
        val rows = view.findViewById<ViewGroup>(R.id.listContainer)
        // The dialog is created and shown before the rows are added, so each row's click handler
        // can dismiss it.
        val dialog = AlertDialog.Builder(this).setTitle(R.string.select_a_device_to_connect).setView(view)
            .setNegativeButton(R.string.cancel, null).show()
        // Higher RSSI first, so a badge at -50 is listed above one at -70.
        list.sortedByDescending { it.rssi }.forEach { f ->
            val row = layoutInflater.inflate(R.layout.row_device, rows, false)
            row.findViewById<TextView>(R.id.rowName).text = f.name
            row.findViewById<TextView>(R.id.rowMeta).text = f.device.address
            row.findViewById<TextView>(R.id.rowRssi).text = getString(R.string.format_rssi, f.rssi)
            row.setOnClickListener { dialog.dismiss(); openConnectDialog(false, f, false) }
            rows.addView(row)
        }
    }

    /** Connects to the saved badge once a short scan sees it; if it is not there, scans when [fallbackToScan]. */
    fun startQuickConnectFlow(fallbackToScan: Boolean) {
        val record = DevicePairStore.load(this)
        lifecycleScope.launch {
            // With no saved pairing record no scan runs; found stays null and the when falls
            // through to the scan or the not-found toast.
            val found = record?.let { scanForDevice(it.address, 5_000) }
            when {
                found != null -> openConnectDialog(true, found, fallbackToScan)
                fallbackToScan -> { toast(getString(R.string.m_quick_connect_failed_scanning_instead)); startScanFlow() }
                else -> toast(getString(R.string.m_last_device_not_found_make))
            }
        }
    }

    /** Runs [onOk] when a BLE scan can see badges: from Android 12 always, before that with location on. */
    fun ensureLocationServiceThen(onOk: () -> Unit) {
        val lm = getSystemService(LocationManager::class.java)
        // On the settings path onOk is never run; the user has to retry after turning location on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || LocationManagerCompat.isLocationEnabled(lm)) return onOk()
        AlertDialog.Builder(this).setTitle(R.string.perm_location_rationale_title).setMessage(R.string.perm_location_rationale_msg)
            .setPositiveButton(R.string.perm_go_settings) { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            .setNegativeButton(R.string.perm_cancel, null).show()
    }

    /** Scans until the badge with [address] is seen, at most [timeoutMs]; null if it was not. */
    suspend fun scanForDevice(address: String, timeoutMs: Long): BleManager.Found? {
        // The collector stores the matching badge here; an atomic reference because it is written
        // from the scan side and polled here.
        val hit = AtomicReference<BleManager.Found?>(null)
        val stop = ble.startScan(MatchingDeviceCollector(address, hit))
        try {
            // Polls every 200 ms, so a 5 000 ms timeout allows at most 25 checks before
            // withTimeoutOrNull gives up.
            withTimeoutOrNull(timeoutMs) { while (hit.get() == null) delay(200) }
        } finally {
            // In finally so the scan also stops on timeout or cancellation.
            stop()
        }
        // Read after the scan stops, so a hit stored between the timeout and stop() is still
        // returned.
        return hit.get()
    }

    /** Moves the media cache kept under [name] (and [foundName]) to the connected badge's stable key. */
    fun migrateMediaCacheForConnectedDevice(name: String, foundName: String? = null) {
        // foundName wins over name when both are given; both are passed to the migration as older
        // keys, and foundName may be null.
        val key = MediaCache.stableDeviceKey(ble.connectedAddress, foundName ?: name)
        MediaCache.migrateToStableDeviceKey(this, key, listOf(name, foundName))
    }

    /** Reads the badge's device info into tvFirmwareVersion; a refusal shows its localized reason. */
    suspend fun refreshFirmwareVersion() {
        val tv = findViewById<TextView>(R.id.tvFirmwareVersion)
        tv.setText(R.string.m_firmware_version_reading)
        // runCatching would also catch CancellationException, so the failure branch throws it
        // again to keep cancellation working; any other failure becomes the text shown in the
        // view.
        tv.text = runCatching { JieliFirmwareUpdater.parseDeviceInfo(ble.readChar(Protocol.CHAR_DEVICE_INFO)) }.fold(
            { getString(R.string.mf_firmware_version_1_s, it.versionName) },
            { if (it is CancellationException) throw it else localizeError(it) },
        )
    }

    // ---- Media and transfers

    /** The open transfer dialog, the running guarded flow, and whether "send another" kept the channel open. */
    var xferUi: XferUi? = null
    var transferJob: Job? = null
    var uploadSessionOpen = false

    /**
     * Image picks open the preview first, passing whether a send-another session is still open;
     * video picks start the guarded flow directly.
     */
    private fun onImagePicked(uri: Uri) = showImagePreview(uri, uploadSessionOpen)
    private fun onVideoPicked(uri: Uri) {
        lifecycleScope.launch { runGuarded(VideoFlowBlock(this@MainActivity, uri)) }
    }

    /** Loads the pages from the badge; unless [force], a load already running is not repeated. */
    suspend fun loadStartupMedia(force: Boolean) {
        if (pagesState.loading && !force) return
        pagesState.loading = true
        // The flag is cleared in finally, so a failed load does not block later loads; with force,
        // the first load to finish clears it even if another is still running.
        try { loadPagesFromBadge() } finally { pagesState.loading = false }
    }
    fun isLatestMediaSelectToken(token: Int): Boolean = token == mediaSelectToken

    /** True when [host] is another address in the /24 of the badge's upload AP [apIp]. */
    fun isUploadSubnetIp(host: String, apIp: String): Boolean =
        host != apIp && host.substringBeforeLast('.') == apIp.substringBeforeLast('.')

    /** 30 s plus one second per 64 KiB of [blobSize]. */
    fun transferTimeoutMs(blobSize: Int): Long = 30_000L + blobSize / 64L

    /** Starts the phone's local-only hotspot if needed and has the badge join it. */
    suspend fun ensureHotspotReady(): Boolean = startPhoneHotspot() && joinBadgeToHotspot()

    /** Opens the transfer channel: the badge's upload AP when its device info names one, else the phone hotspot. */
    suspend fun sendVideoChannel(): Boolean {
        // A failed device-info read gives null and goes straight to the phone hotspot.
        val ap = readDeviceInfoOrNull()?.uploadAp
        if (ap != null) {
            // A successful join returns without touching transferUsesPhoneHotspot;
            // releaseUploadNetwork leaves it false.
            if (joinUploadAp(UploadApInfo(ap.ssid, ap.password, ap.ip))) return true
            step(getString(R.string.m_phone_hotspot_fallback_device))
        }
        // The flag is true only when the hotspot path was taken and succeeded.
        return prepareHotspot().also { LinkHolder.transferUsesPhoneHotspot = it }
    }

    /**
     * Waits for a versioned FF12 frame of [operation] and [requestId] whose status is in [terminal],
     * passing each frame's progress on; a timeout throws. Collect before writing the request.
     */
    suspend fun waitTransferResult(
        terminal: Set<Int>,
        timeoutMs: Long,
        operation: Int,
        requestId: Int,
        onProgress: (Int) -> Unit,
    ): Protocol.TransferStatus = withTimeoutOrNull(timeoutMs) {
        // Each notification is a pair whose second element is the payload; frames that are not
        // transfer statuses are dropped here.
        val statuses = TransferPairFlow(ble.notifications).mapNotNull { Protocol.parseTransferStatus(it.second) }
        // Limits the stream to statuses for this requestId and operation, so frames from other
        // requests neither end the wait nor report progress.
        TransferStatusFlow(requestId, statuses, operation)
            .onEach { onProgress(it.progress); step(Protocol.imageStatusText(this@MainActivity, it.status)) }
            .first { it.status in terminal }
    } ?: throw LocalizedError(
        if (operation == Protocol.IMG_CMD_IMAGE_URL.toInt()) R.string.m_timed_out_waiting_image_transfer
        else R.string.m_timed_out_waiting_video_transfer,
        arrayOf(), "transfer timed out",
    )

    /** The first status in [finals] that ImageStatusWaiter matches, or -1 after [timeoutMs]. */
    suspend fun waitImageStatus(
        finals: Set<Int>,
        timeoutMs: Long,
        logUpdates: Boolean,
        expectedOperation: Int?,
        expectedRequestId: Int?,
    ): Int = withTimeoutOrNull(timeoutMs) {
        val waiter = ImageStatusWaiter(expectedOperation, expectedRequestId, this@MainActivity, finals, logUpdates)
        // The frame ImageStatusWaiter accepts is parsed again here; if that parse gives null, the
        // result is -1, just as on a timeout.
        Protocol.parseTransferStatus(ble.notifications.first { waiter.isFinal(it) }.second)?.status
    } ?: -1

    /**
     * Runs one flow at a time (busy); an error is shown in the open transfer dialog, or as a
     * toast, and the transfer session is closed.
     */
    suspend fun runGuarded(block: suspend () -> Unit) {
        // The check-and-set happens before the first suspension point, so two launches on the main
        // dispatcher cannot both pass it.
        if (busy) return toast(getString(R.string.m_transfer_progress_please_wait))
        busy = true
        // The Job of the coroutine that called runGuarded; cancelling transferJob cancels that
        // whole coroutine, not only the block.
        transferJob = currentCoroutineContext()[Job]
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation skips the error display and closeTransferSession, but the finally block
            // still clears busy.
            throw e
        } catch (t: Throwable) {
            val msg = localizeError(t)
            // With a transfer dialog open, the message replaces its status and the recover button
            // is hidden; with no dialog, the message becomes a toast.
            xferUi?.let { it.statusV.text = msg; it.recover.visibility = View.GONE } ?: toast(msg)
            // Only the error path closes the session here; on success each flow decides, for
            // example the subtitle flow closes it and the image and video flows offer another
            // upload.
            closeTransferSession()
        } finally {
            busy = false
            transferJob = null
            // A link drop during the flow found the loop refusing (busy): the reconnect starts now.
            if (!ble.isConnected && !manualDisconnect) startAutoReconnect(showStartToast = false)
        }
    }

    suspend fun closeTransferSession() {
        // The stop command must go out before releaseUploadNetwork clears uploadApIp, because
        // requestDeviceUploadApClose sends it only while that IP is set.
        uploadSessionOpen = false
        requestDeviceUploadApClose()
        releaseUploadNetwork()
        httpServer.clearPayload()
    }

    /** Asks the badge to close its upload AP, when that AP carries the transfers. */
    suspend fun requestDeviceUploadApClose() {
        if (uploadApIp != null && ble.isConnected) {
            // The write's result is ignored, so the local teardown continues even if the badge
            // never receives the stop command.
            ble.writeChar(Protocol.CHAR_COMMAND, byteArrayOf(Protocol.CMD_UPLOAD_AP_STOP), false)
        }
    }

    /** Drops the upload network (request, process binding, keep-alive) and the phone hotspot. */
    suspend fun releaseUploadNetwork() {
        uploadKeepAliveJob?.cancel()
        uploadKeepAliveJob = null
        val cm = getSystemService(ConnectivityManager::class.java)
        // unregisterNetworkCallback throws for a callback that is not registered, so the call is
        // wrapped and any failure is dropped.
        uploadNetworkCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        if (uploadNetwork != null) cm.bindProcessToNetwork(null)
        uploadNetworkCallback = null
        uploadNetwork = null
        uploadApSsid = null
        uploadApPass = null
        uploadApIp = null
        // Closing the hotspot and clearing its credentials means the next sendVideoChannel has to
        // set up a channel from scratch.
        LinkHolder.phoneHotspot?.close()
        LinkHolder.phoneHotspot = null
        LinkHolder.phoneHotspotSsid = null
        LinkHolder.phoneHotspotPass = null
        LinkHolder.transferUsesPhoneHotspot = false
        deviceOnHotspot = false
    }

    suspend fun sendImageFlow(uri: Uri, rotationDeg: Int) {
        val ui = openXfer(getString(R.string.m_sending_photo))
        // A failed device-info read passes null to limitsOf.
        val limits = limitsOf(readDeviceInfoOrNull())
        // The JPEG is prepared before any channel is opened, so a decode failure never brings up
        // the network.
        val jpeg = loadJpegForSend(uri, limits.clampSquareSize(VideoConverter.SIZE), rotationDeg)
        if (!sendVideoChannel()) throw LocalizedError(R.string.m_transfer_channel_isn_t_ready, arrayOf(), "no channel")
        // transferBlob gets the served path, MIME type, URL builder for the badge, cache writer
        // and the wait for the badge's final status, in that order.
        transferBlob(ui, "/photo.jpg", jpeg, "image/jpeg", Protocol::imageUrl, MediaCache::saveImage) { waitImageTransfer(it, ui) }
        // The session is not closed here, so offerAnotherUpload can keep the channel open for
        // another send.
        offerAnotherUpload(ui, video = false)
    }

    suspend fun sendVideoFlow(uri: Uri) {
        val ui = openXfer(getString(R.string.m_sending_video))
        val limits = limitsOf(readDeviceInfoOrNull())
        step(getString(R.string.m_transcoding))
        // Unlike the other flows, the channel is opened inside prepareVideo, which reports whether
        // it is ready alongside the blob.
        val (blob, ready) = prepareVideo(uri, limits.clampSquareSize(VideoConverter.SIZE), limits, ui)
        if (!ready) throw LocalizedError(R.string.m_transfer_channel_isn_t_ready, arrayOf(), "no channel")
        transferBlob(ui, "/video.bmjp", blob, "application/octet-stream", Protocol::videoUrl, MediaCache::saveVideo) {
            waitForVideoTransfer(blob, it, ui)
        }
        offerAnotherUpload(ui, video = true)
    }

    suspend fun sendMarqueeFlow(item: MarqueeItem) {
        val ui = openXfer(getString(R.string.m_sending_subtitle))
        val limits = limitsOf(readDeviceInfoOrNull())
        step(getString(R.string.m_generating_caption_animation))
        // Rendering runs on Dispatchers.Default, off the main thread.
        val blob = withContext(Dispatchers.Default) {
            renderMarqueeBlob(item, limits.clampSquareSize(VideoConverter.SIZE), limits)
        }
        if (!sendVideoChannel()) throw LocalizedError(R.string.m_transfer_channel_isn_t_ready, arrayOf(), "no channel")
        transferBlob(ui, "/caption.bmjp", blob, "application/octet-stream", Protocol::videoUrl, MediaCache::saveVideo) {
            waitMarqueeTransfer(blob, it, ui)
        }
        // Subtitles have no send-another step, so the session always closes after a successful
        // transfer.
        closeTransferSession()
    }

    // ---- Loop sequences, motion bindings, static hold

    val pagesState = PagesState()

    /** The loop's name: [groupName], else the saved group holding exactly [ids]. */
    fun loopGroupNameForIds(ids: List<Long>, groupName: String?): String? =
        groupName ?: LoopGroupStore.load(this).firstOrNull { it.ids == ids }?.name

    /** "Built-in 03" for a built-in clip, else the kind and id, e.g. "Video 4". */
    fun mediaIdLabel(id: Long): String {
        val builtin = BuiltinMedia.items.indexOfFirst { it.id == id }
        // The built-in index is zero-based and padded to two digits: index 2 gives "03".
        if (builtin >= 0) return getString(R.string.mf_built_1_s, "%02d".format(builtin + 1))
        // An id that is neither built-in nor in pagesState.media is labelled as an image.
        val video = pagesState.media.firstOrNull { it.id == id }?.isVideo == true
        return getString(if (video) R.string.m_vid else R.string.m_img) + " " + id
    }

    // ---- Device page

    /** Screen off is offered while the screen is on, wake while it is off. */
    fun updateScreenButtons() {
        findViewById<View>(R.id.btnScreenOff).isEnabled = screenOn
        findViewById<View>(R.id.btnScreenOn).isEnabled = !screenOn
    }

    /** Switches the badge's screen; confirmed when its brightness reads back as 0 off, above 0 on. */
    suspend fun setScreenPowerAndVerify(on: Boolean): Boolean {
        // A failed write or an unreadable brightness returns false without changing any state.
        if (!ble.writeChar(Protocol.CHAR_DEVICE_CTRL, if (on) Protocol.screenOn() else Protocol.screenOff(), false)) return false
        val level = ble.readChar(Protocol.CHAR_BRIGHTNESS)?.let(Protocol::parseBrightness) ?: return false
        return (level > 0) == on
    }

    /** The smart backlight switch: the card's views as SmartBacklightSwitchListener hands them on. */
    fun onToggleChanged(
        sw: Switch,
        detail: View,
        btnStart: TextView,
        btnEnd: TextView,
        txtInside: TextView,
        txtOutside: TextView,
        hint: TextView,
        button: CompoundButton,
        isChecked: Boolean,
    ) = commitSmartBacklight(this, sw, detail, btnStart, btnEnd, txtInside, txtOutside, hint, backlight.copy(enabled = isChecked))

    /** The calibration wizard, while it is open. */
    internal var calibWizard: CalibrationWizard? = null

    /** A calibration status from the badge (CalibrationStatusCollector), for the open wizard. */
    fun handleCalibrationStatus(status: Protocol.CalibrationStatus) {
        // With no wizard open, the status is dropped.
        calibWizard?.onStatus(status)
    }

    // ---- Firmware

    lateinit var pickFirmware: ActivityResultLauncher<String>

    /** The upgrade button runs the online update; a long press picks a firmware file. */
    private fun setupFirmware() {
        pickFirmware = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) lifecycleScope.launch { FirmwarePickCoroutine(this@MainActivity, uri).run() }
        }
        val button = findViewById<View>(R.id.btnFirmwareUpgrade)
        button.setOnClickListener { lifecycleScope.launch { runFirmwareUpgrade() } }
        // Returning true consumes the long press, so the plain click handler does not also run.
        button.setOnLongClickListener { pickFirmware.launch("*/*"); true }
    }

    /** Starts this connection's reminder loop; a newer generation ends an older loop. */
    fun scheduleAutomaticFirmwareReminder() {
        firmwareReminderJob?.cancel()
        // Cancelling the old job and raising the generation together means a check already in
        // flight from an older loop finds a different generation and shows nothing.
        val generation = ++firmwareReminderGeneration
        firmwareReminderJob = lifecycleScope.launch { FirmwareReminderLoop(generation, this@MainActivity)(this) }
    }

    /** Checks the badge's firmware once; a newer one is offered in a dialog, a failure is only logged. */
    suspend fun checkAutomaticFirmwareReminder(generation: Int) {
        var device: JieliFirmwareUpdater.DeviceInfo? = null
        var update: JieliFirmwareUpdater.UpdateInfo? = null
        try {
            val dev = JieliFirmwareUpdater.parseDeviceInfo(ble.readChar(Protocol.CHAR_DEVICE_INFO)).also { device = it }
            update = withCloudNetwork { JieliFirmwareUpdater.check(this, dev) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // step returns Unit, so this logs the failure and ends the check without a dialog.
            return step(getString(R.string.mf_auto_check_failed_1_s, localizeError(e)))
        }
        // Both values are set by the time the try block completes, which it must have done to get
        // here.
        val dev = device!!
        val info = update!!
        // Nothing is shown when a newer loop has started, the link dropped during the check, or no
        // update exists.
        if (generation != firmwareReminderGeneration || !ble.isConnected || !info.updateAvailable) return
        step(getString(R.string.m_auto_check_found_new_device))
        showFirmwareReminder(dev, info, FirmwareReminderAction(this, dev, info))
    }

    /** Downloads [update] over an internet network, serves it with its manifest and has the badge fetch it. */
    suspend fun downloadAndSendOnlineFirmware(
        device: JieliFirmwareUpdater.DeviceInfo?,
        update: JieliFirmwareUpdater.UpdateInfo?,
    ) {
        // Null arguments end the call silently, before any dialog opens or any report is sent.
        val dev = device ?: return
        val info = update ?: return
        // Validation runs before the dialog opens and outside the try, so a rejection throws
        // without a failed report.
        JieliFirmwareUpdater.validateUpdateInfo(dev, info)
        val ui = openXfer(getString(R.string.firmware_update))
        try {
            JieliFirmwareUpdater.report(this, dev, info, "downloading", getString(R.string.m_downloading_firmware))
            // The download finishes before sendVideoChannel opens the badge channel, so the two
            // networks are used one after the other.
            val file = withCloudNetwork {
                JieliFirmwareUpdater.downloadFirmware(this, info, FirmwareDownloadProgress(ui, this))
            }
            step(getString(R.string.m_firmware_download_complete))
            JieliFirmwareUpdater.report(this, dev, info, "downloaded", getString(R.string.m_firmware_download_complete))
            if (!sendVideoChannel()) throw LocalizedError(R.string.m_transfer_channel_isn_t_ready, arrayOf(), "no channel")
            deliverFirmware(ui, dev, info, file)
            JieliFirmwareUpdater.report(this, dev, info, "success", getString(R.string.m_firmware_delivered_device))
            // Closed only on success; on failure the exception reaches runGuarded, which closes
            // the session.
            closeTransferSession()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any exception except cancellation is reported as failed, then thrown on to the
            // caller.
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
        // Without an update, the toast shows the badge's current version and nothing is
        // downloaded.
        if (!update.updateAvailable) return toast(getString(R.string.mf_firmware_up_date_1_s, device.versionName))
        downloadAndSendOnlineFirmware(device, update)
    }

    /** A picked file carries no server manifest or signature, so this release refuses it. */
    suspend fun sendFirmwareFlow(uri: Uri) {
        step(getString(R.string.m_manual_firmware_has_no_server))
        // The step message reaches the open dialog first; the thrown error then ends the flow
        // through runGuarded.
        throw LocalizedError(R.string.m_manual_firmware_update_disabled_release, arrayOf(), "manual firmware: $uri")
    }

    companion object {
        /** Image statuses that end a firmware transfer (p_img_fw_*): received, or one of its failures. */
        val FIRMWARE_FINAL_STATUS: Set<Int> = (0x08..0x12).toSet()

        /** Rotation in tenths of a degree as shown, e.g. 5 gives "+0.5°". */
        fun installRotationLabel(tenths: Int): CharSequence =
            String.format(Locale.US, "%+.1f°", tenths / 10f)

        /** Shows, places and, when [persist] is set, saves an install rotation in tenths. */
        fun applyInstallRotation(activity: MainActivity, txt: TextView, seek: SeekBar, tenths: Int, persist: Boolean) {
            // Out-of-range input is clamped before it is shown, placed or saved, so the label,
            // slider and stored value always agree.
            val v = tenths.coerceIn(MediaUtil.ROTATION_MIN_TENTHS, MediaUtil.ROTATION_MAX_TENTHS)
            txt.text = installRotationLabel(v)
            // The slider position is the tenths value plus 450, so 5 tenths places it at 455; code
            // that reads the slider back must subtract the same 450.
            seek.progress = v + 450
            if (persist) AppPrefs.setInstallRotationTenths(activity, v)
        }
    }
}
