// Stand-in for the LED badge device (not the real hardware): a GATT peer reached through Robolectric's Bluetooth shadows.
package com.alvivio.bajiapp.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic as Gc
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.graphics.BitmapFactory
import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.ble.Protocol.MediaItem
import com.alvivio.bajiapp.media.BuiltinMedia
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

/**
 * The badge: advertises service FF01, serves Protocol's characteristics from the state below, answers writes by
 * changing it, notifies FF05/FF12, and fetches the URLs written to CHAR_IMAGE_CONTROL from 127.0.0.1 (the URL's
 * port and path), checking a firmware against its manifest. A reboot drops the link. Replies caused by a write go
 * out on the badge's own thread after the write is acknowledged.
 */
class FakeBadge private constructor(val name: String, val address: String, @Volatile var rssi: Int) {
    var productModel = "FAKE-BADGE"
    var versionName = "1.0.0"
    var versionCode = 2_026_010_101L
    var hardwareRev = "A"
    val caps = linkedMapOf("max_frames" to 300, "max_fps" to 30, "max_bytes" to (8 shl 20), "max_width" to 480, "max_height" to 480)
    /** The stored media, built-in clips first (their device ids, kind 2 = video, 1 = photo). */
    val media = BuiltinMedia.items.map { MediaItem(it.sdId, 2) }.toMutableList()
    /** Bytes fetched for each uploaded media id; [firmware] and [firmwareManifest] hold the last firmware fetched. */
    val files = mutableMapOf<Long, ByteArray>()
    var firmware: ByteArray? = null
    var firmwareManifest: ByteArray? = null
    /** What plays: one id after a plain select, the ids of a loop sequence after a sequence select. */
    var playing: List<Long> = emptyList()
    val bindings = LongArray(Protocol.DYNAMIC_ACTION_COUNT)
    var lastTrigger: Int? = null
    var holdEnabled = false
    var holdId = 0L
    var brightness = 80
    var screenOn = true
    var calibState = Protocol.CALIB_STATE_NONE
    var calibUi = false
    var speedReport = 0
    var speedGate = 0
    var brakeDrop = 0
    var loopImageSec = 5
    var motionSens = Protocol.MOTION_SENS_DEFAULT
    var uploadApOn = false
    /** Wi-Fi credentials written to FF02/FF03; CMD_CONNECT(_TEMP) joins with them (FF05 0x01, then 0x02). */
    var wifiSsid: String? = null
    var wifiPass: String? = null
    /** While set, every URL fetch fails as a failed download (0x03, detail 4). */
    @Volatile var refuseFetch = false
    var reboots = 0
    /** While set, every acknowledged write is answered with GATT_WRITE_NOT_PERMITTED and changes nothing. */
    @Volatile var refuseWrites = false
    private var nextId = 1L
    private val pending = mutableListOf<() -> Unit>()
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "FakeBadge").apply { isDaemon = true } }
    @Volatile private var link: Link? = null

    val connected: Boolean get() = link?.let { Shadow.extract<ShadowBluetoothGatt>(it.gatt).isConnected } == true

    /** Whether the app has turned notifications on for [uuid] on the current link. */
    fun isSubscribed(uuid: UUID): Boolean = link?.service?.getCharacteristic(uuid)?.getDescriptor(Protocol.CCCD)?.value
        ?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true

    /** Sends a notification of [uuid] through the app's onCharacteristicChanged; false if not connected or subscribed. */
    fun notify(uuid: UUID, bytes: ByteArray): Boolean {
        val l = link ?: return false
        if (!connected || !isSubscribed(uuid)) return false
        l.app.onCharacteristicChanged(l.gatt, l.service.getCharacteristic(uuid), bytes)
        return true
    }

    /** Drops the link as the radio would (default status 8, link timeout); BleManager.onDisconnected fires. */
    fun dropLink(status: Int = 8) {
        val l = link ?: return
        link = null
        l.app.onConnectionStateChange(l.gatt, status, BluetoothProfile.STATE_DISCONNECTED)
    }

    /** Tells the app that the badge's service table changed (BluetoothGattCallback.onServiceChanged). */
    fun serviceChanged() {
        link?.let { it.app.onServiceChanged(it.gatt) }
    }

    /** Called by ShadowBluetoothDevice for each connectGatt: serves a fresh service table and comes up connected. */
    private fun attach(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val service = BluetoothGattService(Protocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (uuid in listOf(Protocol.CHAR_SSID, Protocol.CHAR_PASSWORD, Protocol.CHAR_COMMAND, Protocol.CHAR_STATUS,
            Protocol.CHAR_DEVICE_INFO, Protocol.CHAR_IMAGE_CONTROL, Protocol.CHAR_IMAGE_DATA, Protocol.CHAR_IMAGE_STATUS,
            Protocol.CHAR_MEDIA_LIST, Protocol.CHAR_MEDIA_SELECT, Protocol.CHAR_MEDIA_DELETE, Protocol.CHAR_DEVICE_CTRL,
            Protocol.CHAR_BRIGHTNESS, Protocol.CHAR_DYNAMIC_BINDING, Protocol.CHAR_STATIC_HOLD)) {
            val notifying = uuid == Protocol.CHAR_STATUS || uuid == Protocol.CHAR_IMAGE_STATUS
            val readOnly = uuid == Protocol.CHAR_DEVICE_INFO || uuid == Protocol.CHAR_MEDIA_LIST || uuid == Protocol.CHAR_BRIGHTNESS
            val props = when {
                notifying -> Gc.PROPERTY_NOTIFY
                readOnly -> Gc.PROPERTY_READ
                uuid in READ_WRITE -> Gc.PROPERTY_READ or Gc.PROPERTY_WRITE or Gc.PROPERTY_WRITE_NO_RESPONSE
                else -> Gc.PROPERTY_WRITE or Gc.PROPERTY_WRITE_NO_RESPONSE
            }
            val c = BadgeChar(uuid, props)
            service.addCharacteristic(c)
            if (notifying) {
                c.addDescriptor(BluetoothGattDescriptor(Protocol.CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                shadow.allowCharacteristicNotification(c)
            }
        }
        shadow.addDiscoverableService(service)
        val l = Link(gatt, shadow.gattCallback, service)
        shadow.setGattCallback(l)
        link = l
        shadow.notifyConnection(address)
    }

    /** A characteristic whose reads are answered from the badge's state. */
    private inner class BadgeChar(uuid: UUID, props: Int) : Gc(uuid, props, Gc.PERMISSION_READ or Gc.PERMISSION_WRITE) {
        val written: ByteArray get() = mValue ?: ByteArray(0)
        /**
         * Android's BluetoothGattCharacteristic.getValue returns the last value stored on it. Here
         * a readable characteristic is rebuilt by read() from the badge's fields on every call, so
         * the binding and hold characteristics read back the state the badge parsed, not the bytes
         * last written. Write-only characteristics still return the stored value, which is what
         * written hands to write().
         */
        @Deprecated("API<33 path") override fun getValue(): ByteArray? = if (properties and PROPERTY_READ != 0) read(uuid) else mValue
    }

    /** Stands between ShadowBluetoothGatt and the app's callback: applies writes, refuses them, reports live RSSI. */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback, val service: BluetoothGattService) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link === this) link = null
            app.onConnectionStateChange(g, status, newState)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        /**
         * The r that Robolectric passes is dropped, and a real callback would carry the measured
         * value. Here the app always gets the badge's rssi field, which is volatile so a test can
         * change it between reads.
         */
        override fun onReadRemoteRssi(g: BluetoothGatt, r: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: Gc, value: ByteArray, status: Int) =
            app.onCharacteristicRead(g, c, value, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: Gc, status: Int) {
            val refused = refuseWrites
            if (!refused) write(c.uuid, (c as BadgeChar).written)
            app.onCharacteristicWrite(g, c, if (refused) BluetoothGatt.GATT_WRITE_NOT_PERMITTED else status)
            synchronized(this@FakeBadge) { pending.toList().also { pending.clear() } }.forEach { worker.execute(it) }
        }
    }

    /** Queues a reply for the badge's thread; it runs after the write that caused it is acknowledged. */
    private fun later(reply: () -> Unit) { pending += reply }

    @Synchronized
    private fun read(uuid: UUID): ByteArray = when (uuid) {
        Protocol.CHAR_DEVICE_INFO -> JSONObject().put("product_model", productModel).put("version_name", versionName)
            .put("version_code", versionCode).put("hardware_rev", hardwareRev).put("mac", address).put("name", name)
            .put("capabilities", JSONObject(caps)).put("motionSens", motionSens).put("loopImageSec", loopImageSec)
            .put("speedGate", speedGate).put("brakeDrop", brakeDrop).toString().toByteArray()
        Protocol.CHAR_MEDIA_LIST -> le(2 + 6 * media.size).putShort(media.size.toShort())
            .apply { media.forEach { putInt(it.id.toInt()).put(it.kind.toByte()).put(0) } }.array()
        Protocol.CHAR_DYNAMIC_BINDING -> le(18).put(Protocol.DYNAMIC_CMD_SET).put(bindings.size.toByte())
            .apply { bindings.forEach { putInt(it.toInt()) } }.array()
        Protocol.CHAR_STATIC_HOLD -> le(6).put(Protocol.DYNAMIC_CMD_SET).put((if (holdEnabled) 1 else 0).toByte()).putInt(holdId.toInt()).array()
        Protocol.CHAR_BRIGHTNESS -> byteArrayOf((if (screenOn) brightness else 0).toByte())
        else -> ByteArray(0)
    }

    /** Applies a write: the inverse of Protocol's builders. */
    @Synchronized
    private fun write(uuid: UUID, b: ByteArray) {
        if (b.isEmpty()) return
        fun u8(i: Int) = b[i].toInt() and 0xFF
        fun u16(i: Int) = u8(i) or (u8(i + 1) shl 8)
        fun u32(i: Int) = ByteBuffer.wrap(b, i, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFF_FFFFL
        when (uuid) {
            Protocol.CHAR_MEDIA_SELECT -> when {
                b.size == 4 -> playing = listOf(u32(0))
                b[0] == Protocol.MEDIA_SELECT_SEQUENCE_MAGIC -> playing = List(u8(1)) { u32(2 + 4 * it) }
            }
            Protocol.CHAR_MEDIA_DELETE -> List(u8(0)) { u32(1 + 4 * it) }.forEach { id -> media.removeAll { it.id == id }; files.remove(id) }
            Protocol.CHAR_DEVICE_CTRL -> when (b[0]) {
                Protocol.DEV_CMD_BRIGHTNESS -> brightness = u8(1)
                Protocol.DEV_CMD_SCREEN_OFF -> screenOn = false
                Protocol.DEV_CMD_SCREEN_ON -> screenOn = true
            }
            Protocol.CHAR_STATIC_HOLD -> { holdEnabled = b[0] != 0.toByte(); holdId = u32(1) }
            Protocol.CHAR_SSID -> wifiSsid = String(b)
            Protocol.CHAR_PASSWORD -> wifiPass = String(b)
            Protocol.CHAR_COMMAND -> when (b[0]) {
                Protocol.CMD_CONNECT, Protocol.CMD_CONNECT_TEMP -> later {
                    notify(Protocol.CHAR_STATUS, byteArrayOf(0x01))
                    notify(Protocol.CHAR_STATUS, byteArrayOf(if (wifiSsid.isNullOrEmpty() || wifiPass == null) 0x05 else 0x02))
                }
                Protocol.CMD_UPLOAD_AP_START -> { uploadApOn = true; later { notify(Protocol.CHAR_STATUS, byteArrayOf(0x0B)) } }
                Protocol.CMD_UPLOAD_AP_STOP -> { uploadApOn = false; later { notify(Protocol.CHAR_STATUS, byteArrayOf(0x0C)) } }
            }
            Protocol.CHAR_IMAGE_CONTROL -> when {
                b.size > 7 && b[1] == 0xA5.toByte() && b[2] == 0x02.toByte() -> {
                    val op = u8(0)
                    val req = u32(3).toInt()
                    val url = String(b, 7, b.size - 7, Charsets.US_ASCII)
                    later { fetch(op, req, url) }
                }
                b[0] == Protocol.IMG_CMD_FIRMWARE_URL -> {
                    val url = String(b, 1, b.size - 1, Charsets.UTF_8)
                    later { fetch(Protocol.IMG_CMD_FIRMWARE_URL.toInt(), null, url) }
                }
            }
            Protocol.CHAR_DYNAMIC_BINDING -> when (val op = b[0]) {
                Protocol.DYNAMIC_CMD_SET -> bindings[u8(1)] = u32(2)
                Protocol.DYNAMIC_CMD_CLEAR -> bindings[u8(1)] = 0
                Protocol.DYNAMIC_CMD_TRIGGER_TEST -> lastTrigger = u8(1)
                Protocol.SPEED_CMD_REPORT -> speedReport = u16(1)
                Protocol.SPEED_CMD_GATE -> speedGate = u16(1)
                Protocol.SPEED_CMD_BRAKE_DROP -> brakeDrop = u16(1)
                Protocol.LOOP_IMAGE_SEC_CMD -> loopImageSec = u16(1)
                Protocol.MOTION_SENS_CMD -> motionSens = u16(1)
                // A badge that reboots drops the link (status 19, the peer disconnected) once the command is acknowledged.
                Protocol.DYNAMIC_CMD_REBOOT -> if (b.contentEquals(Protocol.rebootCommand())) { reboots++; later { dropLink(19) } }
                else -> calibrate(op)
            }
        }
    }

    /** The calibration sequence; status packets go out on FF12 as parseCalibrationStatus reads them. */
    private fun calibrate(op: Byte) {
        fun status(stage: Int, status: Int, quality: Int) = later {
            notify(Protocol.CHAR_IMAGE_STATUS, byteArrayOf(0xCA.toByte(), 0x01, stage.toByte(), status.toByte(), quality.toByte()))
        }
        when (op) {
            Protocol.CALIB_CMD_CENTER -> {
                calibState = maxOf(calibState, Protocol.CALIB_STATE_CENTER_ONLY)
                status(Protocol.CALIB_STAGE_CENTER, Protocol.CALIB_STATUS_STARTED, 0)
                status(Protocol.CALIB_STAGE_CENTER, Protocol.CALIB_STATUS_SUCCESS, 100)
            }
            Protocol.CALIB_CMD_FORWARD -> if (calibState == Protocol.CALIB_STATE_NONE) {
                status(Protocol.CALIB_STAGE_FORWARD, Protocol.CALIB_STATUS_CENTER_REQUIRED, 0)
            } else {
                calibState = Protocol.CALIB_STATE_FULL
                status(Protocol.CALIB_STAGE_FORWARD, Protocol.CALIB_STATUS_COLLECTING_FORWARD, 50)
                status(Protocol.CALIB_STAGE_FORWARD, Protocol.CALIB_STATUS_SUCCESS, 100)
            }
            Protocol.CALIB_CMD_RESET -> {
                calibState = Protocol.CALIB_STATE_NONE
                status(Protocol.CALIB_STAGE_RESET, Protocol.CALIB_STATUS_SUCCESS, 100)
            }
            Protocol.CALIB_CMD_UI_ENTER, Protocol.CALIB_CMD_UI_EXIT -> calibUi = op == Protocol.CALIB_CMD_UI_ENTER
            // The state (CALIB_STATE_*) rides in the quality byte.
            Protocol.CALIB_CMD_QUERY -> status(Protocol.CALIB_STAGE_STATE, Protocol.CALIB_STATUS_STATE, calibState)
        }
    }

    /**
     * Fetches [url] (a firmware also its "<url>.manifest") from 127.0.0.1 with its port and path on the badge's thread
     * and reports on FF12: versioned frames for operation [op] and [req] (parseTransferStatus), single status bytes
     * for the legacy firmware URL.
     */
    private fun fetch(op: Int, req: Int?, url: String) {
        fun frame(status: Int, progress: Int, detail: Int = 0) = notify(Protocol.CHAR_IMAGE_STATUS,
            if (req == null) byteArrayOf(status.toByte())
            else le(10).put(0xA5.toByte()).put(0x02).put(op.toByte()).put(status.toByte()).putInt(req)
                .put(progress.toByte()).put(detail.toByte()).array())
        val fw = op == Protocol.IMG_CMD_FIRMWARE_URL.toInt()
        frame(if (fw) 0x07 else if (op == Protocol.IMG_CMD_VIDEO_URL.toInt()) 0x06 else 0x01, 0)
        // HttpURLConnection.getInputStream throws for a status of 400 or more. So a 404 from the
        // server ends here as null, the same as a refused connection, and is reported as a failed
        // download.
        fun get(url: String) = runCatching {
            // java.net.URL reads a port of -1 (a URL with none) as http's default port 80. An
            // https URL is fetched here as plain http.
            URL(url).let { URL("http", "127.0.0.1", it.port, it.file) }.openConnection()
                .apply { connectTimeout = 10_000; readTimeout = 30_000 }.getInputStream().use { it.readBytes() }
        }.getOrNull()
        val data = if (refuseFetch) null else get(url)
        synchronized(this) {
            when {
                data == null -> frame(if (fw) 0x0B else 0x03, 0, 4)
                fw -> {
                    firmware = data
                    firmwareManifest = get("$url.manifest")
                    val status = firmwareStatus(data, firmwareManifest)
                    frame(status, if (status == 0x08) 100 else 0)
                }
                data.size > caps.getValue("max_bytes") -> frame(0x05, 0)
                !validMedia(op, data) -> frame(0x03, 0, 8)
                else -> {
                    val id = nextId++
                    media += MediaItem(id, if (op == Protocol.IMG_CMD_VIDEO_URL.toInt()) 2 else 1)
                    files[id] = data
                    frame(0x02, 100)
                }
            }
        }
    }

    /**
     * Checks a fetched firmware against the manifest fetched beside it (file size at byte 12, SHA-256 at bytes
     * 16-47 in both manifest versions): received (0x08), bad length (0x0C), failed verification (0x0F), or a
     * failed download (0x0B) when there is no manifest.
     */
    private fun firmwareStatus(data: ByteArray, manifest: ByteArray?): Int = when {
        manifest == null || manifest.size < 48 -> 0x0B
        ByteBuffer.wrap(manifest, 12, 4).order(ByteOrder.LITTLE_ENDIAN).int != data.size -> 0x0C
        !MessageDigest.getInstance("SHA-256").digest(data).contentEquals(manifest.copyOfRange(16, 48)) -> 0x0F
        else -> 0x08
    }

    /** A photo must decode as an image; a video must carry a BMJP header whose section length matches. */
    private fun validMedia(op: Int, data: ByteArray): Boolean = if (op == Protocol.IMG_CMD_IMAGE_URL.toInt()) {
        BitmapFactory.decodeByteArray(data, 0, data.size) != null
    } else {
        data.size > 24 && String(data, 0, 4, Charsets.US_ASCII) == "BMJP" &&
            ByteBuffer.wrap(data, 16, 4).order(ByteOrder.LITTLE_ENDIAN).int == data.size - 24
    }

    companion object {
        private val READ_WRITE = setOf(Protocol.CHAR_DYNAMIC_BINDING, Protocol.CHAR_STATIC_HOLD)

        private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

        /**
         * Turns Bluetooth on and puts the badge in range: a scan for FF01 finds it (name, address, [rssi]) and
         * connectGatt on its device, from the scan or from getRemoteDevice(address), reaches it.
         */
        fun install(context: Context, name: String = "BAJI-Test", address: String = "C0:FF:EE:00:00:01", rssi: Int = -50): FakeBadge {
            val badge = FakeBadge(name, address, rssi)
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(address)
            val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
            shadowDevice.setName(name)
            shadowDevice.setGattConnectionInterceptor { badge.attach(it) }
            val nameBytes = name.toByteArray()
            // Flags, the complete 16-bit service list (FF01, little-endian) and the complete local name.
            val adv = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x01, 0xFF.toByte(), (nameBytes.size + 1).toByte(), 0x09) + nameBytes
            Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
                .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, System.nanoTime()))
            return badge
        }
    }
}
