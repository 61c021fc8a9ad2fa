/*
 * Sets up the Wi-Fi link used to push media to the badge, then pushes one blob over it. The link
 * is either the phone's local-only hotspot, which the badge is told to join through BLE writes, or
 * the badge's own upload AP. The phone joins that AP with a network request and keeps it up with a
 * BLE command every 10 s. Progress arrives as FF05 status notifications, and commandAndAwaitStatus
 * subscribes to them before issuing the writes. transferBlob serves the bytes over the local HTTP
 * server, sends the URL with a request id, waits for the result, and caches the blob under the
 * badge's new media id.
 */
package com.alvivio.bajiapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.media.MediaCache
import com.alvivio.bajiapp.media.VideoConverter
import com.alvivio.bajiapp.net.NetUtil
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Limits used when the badge's device info gives none (parseDeviceInfo refused it or it has no capabilities). */
internal val DEFAULT_LIMITS = VideoConverter.Limits(300, 30, 8 shl 20, 480, 480)

/**
 * Seeded from the low 16 bits of the clock, so a new process usually starts from a different
 * value. Each transfer takes the next id with incrementAndGet.
 */
internal val transferRequestIds = AtomicInteger((System.currentTimeMillis() and 0xFFFF).toInt())

/** FF05 Wi-Fi states that end the badge's join: connected, or one of its failures. */
private val WIFI_JOIN_FINAL = setOf(0x02, 0x03, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0E)

/** The badge's device info, or null when it can't be read or parseDeviceInfo refuses it. */
internal suspend fun MainActivity.readDeviceInfoOrNull(): JieliFirmwareUpdater.DeviceInfo? =
    runCatching { JieliFirmwareUpdater.parseDeviceInfo(ble.readChar(Protocol.CHAR_DEVICE_INFO)) }.getOrNull()

/**
 * Takes all five limits from the capabilities when present. Otherwise it uses DEFAULT_LIMITS: 300
 * frames, 30 fps, 8 shl 20 = 8,388,608 bytes, and 480 by 480.
 */
internal fun limitsOf(info: JieliFirmwareUpdater.DeviceInfo?): VideoConverter.Limits =
    info?.capabilities?.run { VideoConverter.Limits(maxFrames, maxFps, maxBytes, maxWidth, maxHeight) } ?: DEFAULT_LIMITS

/** The MediaCache key of the connected badge. */
internal fun MainActivity.mediaCacheKey(): String? =
    MediaCache.stableDeviceKey(ble.connectedAddress, ble.connectedName)

/** First four bytes of the secret's SHA-256, for logs that must not show the secret. */
internal fun credentialFingerprint(secret: String): String =
    MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()).take(4)
        .joinToString("", transform = CredentialFingerprintFormatter)

/** Writes [bytes] to [uuid] with response; a refused write throws [failRes]. */
internal suspend fun MainActivity.writeOrFail(uuid: java.util.UUID, bytes: ByteArray, failRes: Int) {
    // A false return becomes a LocalizedError, so a chain of writes stops at the first refused
    // one.
    if (!ble.writeChar(uuid, bytes, false)) throw LocalizedError(failRes, arrayOf(), "write failed")
}

/** Runs [command] (its writes) and waits for an FF05 status in [finals], logging each status; null on timeout. */
private suspend fun MainActivity.commandAndAwaitStatus(command: suspend () -> Unit, finals: Set<Int>, timeoutMs: Long): Int? =
    coroutineScope {
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is
        // subscribed before command() writes and an immediate status is not missed.
        val status = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeoutOrNull(timeoutMs) {
                // Only CHAR_STATUS notifications with at least one byte count. The first byte,
                // read as 0..255, is the status; each status is shown with step until one in
                // finals arrives.
                ble.notifications.filter { it.first == Protocol.CHAR_STATUS && it.second.isNotEmpty() }
                    .map { it.second[0].toInt() and 0xFF }
                    .onEach { step(Protocol.wifiStatusText(this@commandAndAwaitStatus, it)) }
                    .first { it in finals }
            }
        }
        // If command throws, coroutineScope cancels the pending wait and the exception propagates.
        // On timeout, await returns null.
        command()
        status.await()
    }

/** Starts the phone's local-only hotspot unless one is held; true once it runs. */
internal suspend fun MainActivity.startPhoneHotspot(): Boolean {
    // A reservation already held is reused, so the hotspot starts only once while it is held.
    if (LinkHolder.phoneHotspot != null) return true
    step(getString(R.string.m_starting_phone_transfer_hotspot))
    // A child of this flow: Abort or a failed conversion cancels it at once, before a pending onStarted runs.
    val done = CompletableDeferred<Boolean>(currentCoroutineContext()[Job])
    try {
        getSystemService(WifiManager::class.java).startLocalOnlyHotspot(PhoneHotspotCallback(this, done), Handler(Looper.getMainLooper()))
    } catch (e: Exception) {
        // The deferred is cancelled so that a later onStarted sees it and closes its reservation.
        done.cancel()
        throw LocalizedError(R.string.mf_phone_hotspot_start_error, arrayOf(e.message ?: e.javaClass.simpleName), "hotspot start error")
    }
    // Once the wait is given up (the timeout, or the flow cancelled), a late onStarted closes its hotspot.
    val started = try { withTimeoutOrNull(15_000) { awaitStarted(done) } } finally { done.cancel() }
    // A reported failure or the 15 s timeout both return false without throwing.
    if (started != true) return false
    step(getString(R.string.m_phone_transfer_hotspot_ready))
    return true
}

/** Hands the phone hotspot's credentials to the badge and waits until it has joined. */
internal suspend fun MainActivity.joinBadgeToHotspot(): Boolean {
    // The join is done once; deviceOnHotspot stays true until the hotspot's onStopped clears it.
    if (deviceOnHotspot) return true
    val ssid = LinkHolder.phoneHotspotSsid
    val pass = LinkHolder.phoneHotspotPass
    // An empty SSID or a missing passphrase throws before any BLE write.
    if (ssid.isNullOrEmpty() || pass == null) throw LocalizedError(R.string.m_phone_hotspot_credentials_missing, arrayOf(), "no credentials")
    // Only the passphrase's fingerprint is logged.
    android.util.Log.i("baji", "hotspot $ssid key ${credentialFingerprint(pass)}")
    step(getString(R.string.m_device_joining_phone_hotspot))
    // The SSID, password and connect command are written in that order. They run inside the wait,
    // so the status listener is already subscribed; the wait lasts up to 30 s.
    val status = commandAndAwaitStatus({
        writeOrFail(Protocol.CHAR_SSID, ssid.toByteArray(), R.string.m_couldn_t_write_ssid)
        writeOrFail(Protocol.CHAR_PASSWORD, pass.toByteArray(), R.string.m_couldn_t_write_password)
        writeOrFail(Protocol.CHAR_COMMAND, byteArrayOf(Protocol.CMD_CONNECT_TEMP), R.string.m_couldn_t_write_connect_command)
    }, WIFI_JOIN_FINAL, 30_000L)
    // 0x02 is the only success. null means no final status came within 30 s, and any other final
    // status throws with its text.
    when (status) {
        0x02 -> step(getString(R.string.m_device_joined_phone_hotspot))
        null -> throw LocalizedError(R.string.m_device_join_phone_hotspot_timeout, arrayOf(), "join timeout")
        else -> throw LocalizedError(
            R.string.mf_device_join_phone_hotspot_failed, arrayOf(Protocol.wifiStatusText(this, status)), "join failed",
        )
    }
    deviceOnHotspot = true
    return true
}

/** Has the badge open its upload AP and joins the phone to it; keeps the AP alive while the session lasts. */
internal suspend fun MainActivity.joinUploadAp(info: MainActivity.UploadApInfo): Boolean {
    step(getString(R.string.m_establishing_device_transfer_channel))
    // Waits up to 20 s for 0x0B or 0x0E. Only 0x0B goes on, so 0x0E or a timeout returns false
    // without throwing.
    val ready = commandAndAwaitStatus({
        writeOrFail(Protocol.CHAR_COMMAND, byteArrayOf(Protocol.CMD_UPLOAD_AP_START), R.string.m_push_failed_please_try_again)
    }, setOf(0x0B, 0x0E), 20_000L)
    if (ready != 0x0B) return false
    step(getString(R.string.m_connecting_device_transfer_channel))
    android.util.Log.i("baji", "upload AP ${info.ssid} key ${credentialFingerprint(info.pass)}")
    val cm = getSystemService(ConnectivityManager::class.java)
    val done = CompletableDeferred<Boolean?>()
    val callback = UploadApNetworkCallback(cm, this, info, done, AtomicBoolean(false))
    // Requests the AP's SSID with its WPA2 passphrase as a Wi-Fi network that need not provide
    // internet.
    val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(info.ssid).setWpa2Passphrase(info.pass).build())
        .build()
    // The callback is stored before the request, so releaseUploadNetwork can reach it, including
    // on the timeout path below.
    uploadNetworkCallback = callback
    cm.requestNetwork(request, callback)
    // Anything but true within 30 s releases the network and returns false.
    if (withTimeoutOrNull(30_000) { UploadApOkWait(done)() } != true) {
        releaseUploadNetwork()
        return false
    }
    step(getString(R.string.m_device_joined_dedicated_transfer_channel))
    // The keepalive runs in lifecycleScope, not in this call's scope, so it outlives this function
    // until uploadKeepAliveJob is cancelled or the lifecycle ends. A refused write is ignored and
    // the loop carries on.
    uploadKeepAliveJob = lifecycleScope.launch {
        while (isActive) {
            delay(10_000)
            ble.writeChar(Protocol.CHAR_COMMAND, byteArrayOf(Protocol.CMD_UPLOAD_KEEPALIVE), false)
        }
    }
    return true
}

/** The phone's address on the transfer network, or loopback when this machine has none. */
internal fun MainActivity.badgeFacingHost(): String =
    (if (LinkHolder.transferUsesPhoneHotspot) NetUtil.lanIpv4(preferHotspot = true)
    else uploadApIp?.let { NetUtil.sameSubnetIpv4(it) }) ?: "127.0.0.1"

/**
 * Serves [blob] at [path] and returns the URL the badge fetches: the phone's address on the transfer
 * network, or loopback when this machine has none (the badge stand-in fetches from here).
 */
private fun MainActivity.serveForBadge(path: String, blob: ByteArray, type: String): String {
    val host = badgeFacingHost()
    try {
        // A start failure is rethrown as LocalizedError carrying the exception message, or an
        // empty string when there is none.
        httpServer.ensureStarted()
    } catch (e: Exception) {
        throw LocalizedError(R.string.mf_couldn_t_start_transfer_service, arrayOf(e.message ?: ""), "server")
    }
    // The bytes are registered under path before the reachability check, so the check runs against
    // the live server.
    httpServer.serveBytes(path, blob, type)
    httpServer.onError = RetryingTransferNotice(this)
    // When the server doesn't answer at host:port, the push stops before the badge is given the
    // URL.
    if (!LocalHttpPinger(host, httpServer.port).verify()) {
        throw LocalizedError(R.string.m_couldn_t_start_transfer_service, arrayOf(), "server unreachable")
    }
    step(getString(R.string.mf_transfer_service_listening_1_s, "$host:${httpServer.port}"))
    return "http://$host:${httpServer.port}$path"
}

/**
 * Serves [blob], writes the URL command to CHAR_IMAGE_CONTROL and waits for the badge's result with
 * [wait] (subscribed before the write). A failure throws with the badge's status and detail; success
 * caches the blob with [save] under the id the badge gave the new media (when its list shows one) and
 * reloads the pages.
 */
internal suspend fun MainActivity.transferBlob(
    ui: MainActivity.XferUi,
    path: String,
    blob: ByteArray,
    type: String,
    command: (String, Int) -> ByteArray,
    save: (Context, String?, Long, ByteArray) -> Unit,
    wait: suspend (Int) -> Protocol.TransferStatus,
) {
    // Reads the media ids before the push, so the new id can be found as the difference
    // afterwards.
    val before = mediaIds()
    // Server setup and the reachability check run on IO.
    val url = withContext(Dispatchers.IO) { serveForBadge(path, blob, type) }
    val requestId = transferRequestIds.incrementAndGet()
    val result = coroutineScope {
        // The wait starts undispatched before the write, so a fast result for requestId is not
        // missed. A refused write throws and cancels the wait.
        val status = async(start = CoroutineStart.UNDISPATCHED) { wait(requestId) }
        writeOrFail(Protocol.CHAR_IMAGE_CONTROL, command(url, requestId), R.string.m_push_failed_please_try_again)
        status.await()
    }
    // Any status other than 0x02 throws, with the status text and, when present, the detail text
    // on separate lines.
    if (result.status != 0x02) {
        throw IllegalStateException(
            listOfNotNull(Protocol.imageStatusText(this, result.status), Protocol.mediaFailureDetailText(this, result.detail))
                .joinToString("\n"),
        )
    }
    ui.setProgress(100)
    ui.recover.visibility = android.view.View.GONE
    // After this, the largest id missing from the earlier list is taken as the new media. For
    // example, before {3,5} and after {3,5,9} caches under 9; with no new id, nothing is cached.
    step(getString(R.string.m_transfer_complete))
    (mediaIds() - before).maxOrNull()?.let { save(this, mediaCacheKey(), it, blob) }
    loadStartupMedia(true)
}

/**
 * An unreadable list gives the empty set.
 */
private suspend fun MainActivity.mediaIds(): Set<Long> =
    ble.readChar(Protocol.CHAR_MEDIA_LIST)?.let { Protocol.parseMediaList(it) }.orEmpty().map { it.id }.toSet()

/** Takes the started hotspot's credentials into LinkHolder, or reports its failure. */
internal class PhoneHotspotCallback(
    private val activity: MainActivity,
    private val done: CompletableDeferred<Boolean>,
) : WifiManager.LocalOnlyHotspotCallback() {
    override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
        // A reservation that arrives after the wait was given up is closed at once instead of
        // being stored.
        if (done.isCancelled) return reservation.close()
        val config = reservation.softApConfiguration
        LinkHolder.phoneHotspot = reservation
        @Suppress("DEPRECATION")
        LinkHolder.phoneHotspotSsid = config.ssid
        LinkHolder.phoneHotspotPass = config.passphrase
        // The credentials are stored before completing, so joinBadgeToHotspot can read them as
        // soon as the waiter resumes.
        done.complete(true)
    }

    // When the system stops the hotspot, the held reservation is dropped and the badge is marked
    // off it, so the next transfer starts and joins again.
    override fun onStopped() {
        LinkHolder.phoneHotspot = null
        activity.deviceOnHotspot = false
    }

    // The failure reason code is shown as a number, and the waiter receives false.
    override fun onFailed(reason: Int) {
        activity.step(activity.getString(R.string.mf_phone_hotspot_start_failed, reason.toString()))
        done.complete(false)
    }
}
