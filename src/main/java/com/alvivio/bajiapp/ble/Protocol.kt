/*
 * Defines the GATT service and characteristic UUIDs, command bytes and status codes for talking to
 * the device over BLE, and turns app values into packets and device packets back into values. The
 * object keeps no state: each builder returns a new byte array and each parser reads only the
 * array it is given. Multi-byte fields are little-endian throughout. The parsers usually return
 * null or an empty list for a packet of the wrong size or header instead of throwing. The builders
 * that take a binding action use require and throw on an out-of-range action or video count.
 */
package com.alvivio.bajiapp.ble

import android.content.Context
import com.alvivio.bajiapp.R
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

object Protocol {
    /**
     * Places the 16-bit value into the Bluetooth base UUID, so 0xFF01 becomes
     * 0000FF01-0000-1000-8000-00805F9B34FB.
     */
    private fun uuid16(v: Int): UUID =
        UUID.fromString("0000%04X-0000-1000-8000-00805F9B34FB".format(v))

    // service + 15 chars
    val SERVICE: UUID = uuid16(0xFF01)

    val CHAR_SSID: UUID             = uuid16(0xFF02)
    val CHAR_PASSWORD: UUID         = uuid16(0xFF03)
    val CHAR_COMMAND: UUID          = uuid16(0xFF04)
    val CHAR_STATUS: UUID           = uuid16(0xFF05)
    val CHAR_DEVICE_INFO: UUID      = uuid16(0xFF06)

    val CHAR_IMAGE_CONTROL: UUID    = uuid16(0xFF10)
    val CHAR_IMAGE_DATA: UUID       = uuid16(0xFF11)
    val CHAR_IMAGE_STATUS: UUID     = uuid16(0xFF12)
    val CHAR_MEDIA_LIST: UUID       = uuid16(0xFF13)
    val CHAR_MEDIA_SELECT: UUID     = uuid16(0xFF14)
    val CHAR_MEDIA_DELETE: UUID     = uuid16(0xFF15)
    val CHAR_DEVICE_CTRL: UUID      = uuid16(0xFF17)
    val CHAR_BRIGHTNESS: UUID       = uuid16(0xFF18)
    val CHAR_DYNAMIC_BINDING: UUID  = uuid16(0xFF19)
    val CHAR_STATIC_HOLD: UUID      = uuid16(0xFF1A)

    /**
     * The standard Client Characteristic Configuration descriptor, written to turn on
     * notifications for a characteristic.
     */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    /**
     * Command bytes from different groups share values (CMD_CLOSE_BLE and CALIB_CMD_CENTER are
     * both 0x05), so a byte cannot be matched to its group by value alone.
     */
    const val CMD_CONNECT: Byte = 0x01
    const val CMD_RESET: Byte = 0x02
    const val CMD_DISCONNECT: Byte = 0x03
    const val CMD_CLOSE_BLE: Byte = 0x05
    const val CMD_CONNECT_TEMP: Byte = 0x06
    const val CMD_UPLOAD_AP_START: Byte = 0x07
    const val CMD_UPLOAD_AP_STOP: Byte = 0x08
    const val CMD_UPLOAD_KEEPALIVE: Byte = 0x09
    const val DYNAMIC_CMD_REBOOT: Byte = 0x0D
    const val SPEED_CMD_REPORT: Byte = 0x0A
    const val SPEED_CMD_GATE: Byte = 0x0B
    const val SPEED_CMD_BRAKE_DROP: Byte = 0x0C
    const val CALIB_CMD_CENTER: Byte = 0x05
    const val CALIB_CMD_FORWARD: Byte = 0x06
    const val CALIB_CMD_RESET: Byte = 0x07
    const val CALIB_CMD_UI_ENTER: Byte = 0x08
    const val CALIB_CMD_UI_EXIT: Byte = 0x09
    const val CALIB_CMD_QUERY: Byte = 0x10

    const val DEV_CMD_BRIGHTNESS: Byte = 0x01
    const val DEV_CMD_SCREEN_OFF: Byte = 0x02
    const val DEV_CMD_SCREEN_ON: Byte = 0x03

    const val IMG_CMD_BEGIN: Byte = 0x01
    const val IMG_CMD_FINISH: Byte = 0x02
    const val IMG_CMD_DELETE: Byte = 0x03
    const val IMG_CMD_VIDEO_URL: Byte = 0x20
    const val IMG_CMD_IMAGE_URL: Byte = 0x21
    const val IMG_CMD_FIRMWARE_URL: Byte = 0x22
    const val IMG_FORMAT_JPEG: Byte = 0x01

    /**
     * Lower bound applied by setBrightness, so the app cannot request a brightness below 5%.
     */
    const val BL_MIN_PCT = 5
    /**
     * Fixes the number of binding slots: actions 0 to 3 are accepted by the binding builders, and
     * the bindings reply must be exactly 2 + 4 * 4 = 18 bytes.
     */
    const val DYNAMIC_ACTION_COUNT = 4
    const val DYNAMIC_CMD_SET: Byte = 0x01
    const val DYNAMIC_CMD_CLEAR: Byte = 0x02
    const val DYNAMIC_CMD_REPLACE_ALL: Byte = 0x03
    const val DYNAMIC_CMD_TRIGGER_TEST: Byte = 0x04
    private const val REBOOT_MAGIC0: Byte = 0x5A
    private const val REBOOT_MAGIC1: Byte = 0xA5.toByte()

    /**
     * parseCalibrationStatus rejects any packet whose first two bytes do not match these values.
     */
    private const val CALIB_STATUS_MAGIC = 0xCA
    private const val CALIB_STATUS_VERSION = 0x01

    const val CALIB_STAGE_CENTER = 0x01
    const val CALIB_STAGE_FORWARD = 0x02
    const val CALIB_STAGE_RESET = 0x03
    const val CALIB_STAGE_MONITOR = 0x04
    const val CALIB_STAGE_STATE = 0x05
    const val CALIB_STATE_NONE = 0
    const val CALIB_STATE_CENTER_ONLY = 1
    const val CALIB_STATE_FULL = 2

    // 标定状态码。
    const val CALIB_STATUS_STARTED = 0x01
    const val CALIB_STATUS_WARMING = 0x03
    const val CALIB_STATUS_MOVING = 0x04
    const val CALIB_STATUS_CENTER_REQUIRED = 0x05
    const val CALIB_STATUS_SUCCESS = 0x02
    const val CALIB_STATUS_WAITING_FORWARD = 0x06
    const val CALIB_STATUS_COLLECTING_FORWARD = 0x07
    const val CALIB_STATUS_NO_MOTION = 0x08
    const val CALIB_STATUS_NOT_STRAIGHT = 0x09
    const val CALIB_STATUS_SAVE_FAILED = 0x0A
    const val CALIB_STATUS_BUSY = 0x0B
    const val CALIB_STATUS_PREPARING_FORWARD = 0x0C
    const val CALIB_STATUS_MOUNT_CHANGED = 0x0D
    const val CALIB_STATUS_STATE = 0x0E

    const val LOOP_IMAGE_SEC_MIN = 1
    const val LOOP_IMAGE_SEC_MAX = 600
    const val LOOP_IMAGE_SEC_CMD: Byte = 0x0E
    const val MOTION_SENS_DEFAULT = 3
    const val MOTION_SENS_CMD: Byte = 0x0F

    // 产品固定档位：2/3/5/8/10/15/20/30/60 秒。
    val loopImageSecOptions = listOf(2, 3, 5, 8, 10, 15, 20, 30, 60)
    /**
     * Every listed option lies inside LOOP_IMAGE_SEC_MIN..LOOP_IMAGE_SEC_MAX, and
     * MOTION_SENS_DEFAULT is one of the motion options.
     */
    val motionSensOptions = listOf(1, 2, 3, 4, 5)

    // Versioned transfer packets start with this magic; anything else is read as a single legacy status byte.
    private const val TRANSFER_V2_MAGIC = 0xA5.toByte()
    private const val TRANSFER_V2_VERSION: Byte = 0x02

    /**
     * A legacy packet fills only status; operation, requestId, progress and detail are then 0 and
     * versioned is false.
     */
    data class TransferStatus(
        val operation: Int,
        val status: Int,
        val requestId: Int,
        val progress: Int,
        val versioned: Boolean,
        val detail: Int,
    )

    /**
     * An unlisted code returns early with the generic unknown-status string holding two hex
     * digits, so 0x1F is shown as "1F".
     */
    fun wifiStatusText(context: Context, code: Int): String { return context.getString(when (code) {
        0x00 -> R.string.p_wifi_idle
        0x01 -> R.string.p_wifi_connecting
        0x02 -> R.string.p_wifi_connected
        0x03 -> R.string.p_wifi_failed
        0x04 -> R.string.p_wifi_creds_saved
        0x05 -> R.string.p_wifi_bad_params
        0x06 -> R.string.p_wifi_timeout
        0x07 -> R.string.p_wifi_bad_password
        0x08 -> R.string.p_wifi_not_found
        0x09 -> R.string.p_wifi_busy
        0x0A -> R.string.p_wifi_preparing
        0x0B -> R.string.p_wifi_channel_ready
        0x0C -> R.string.p_wifi_channel_closed
        0x0D -> R.string.p_wifi_channel_idle_timeout
        0x0E -> R.string.p_wifi_channel_error
        else -> return context.getString(R.string.p_unknown_status, "%02X".format(code))
    }) }

    fun imageStatusText(context: Context, code: Int): String { return context.getString(when (code) {
        0x00 -> R.string.p_img_idle
        0x01 -> R.string.p_img_receiving
        0x02 -> R.string.p_img_ok
        0x03 -> R.string.p_img_failed
        0x04 -> R.string.p_img_user_deleted
        0x05 -> R.string.p_img_no_space
        0x06 -> R.string.p_img_receiving_video
        0x07 -> R.string.p_img_downloading_fw
        0x08 -> R.string.p_img_fw_received
        0x09 -> R.string.p_img_fw_failed
        0x0A -> R.string.p_img_fw_channel_not_ready
        0x0B -> R.string.p_img_fw_http_failed
        0x0C -> R.string.p_img_fw_bad_length
        0x0D -> R.string.p_img_fw_open_failed
        0x0E -> R.string.p_img_fw_write_failed
        0x0F -> R.string.p_img_fw_verify_failed
        0x10 -> R.string.p_img_fw_model_mismatch
        0x11 -> R.string.p_img_fw_bad_signature
        0x12 -> R.string.p_img_fw_downgrade_refused
        else -> return context.getString(R.string.p_unknown_status, "%02X".format(code))
    }) }

    /**
     * Returns null for every detail outside 3..9, including 0 to 2, so callers can leave the
     * detail line out.
     */
    fun mediaFailureDetailText(context: Context, detail: Int): String? { return context.getString(when (detail) {
        3 -> R.string.xfer_detail_no_wifi
        4 -> R.string.xfer_detail_http_connect
        5 -> R.string.xfer_detail_bad_length
        6 -> R.string.xfer_detail_net_read
        7 -> R.string.xfer_detail_sd_write
        8 -> R.string.xfer_detail_verify
        9 -> R.string.xfer_detail_store
        else -> return null
    }) }

    /**
     * Builds a 14-byte packet: 1 command byte, 2 width, 2 height, 4 size, 4 CRC and 1 format byte.
     * Width and height are cut to 16 bits.
     */
    fun imageBegin(width: Int, height: Int, size: Int, crc32: Int, format: Byte): ByteArray =
        ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).apply {
            put(IMG_CMD_BEGIN)
            putShort(width.toShort())
            putShort(height.toShort())
            putInt(size)
            putInt(crc32)
            put(format)
        }.array()

    /**
     * A 7-byte header (command, magic, version, 4-byte request ID) comes before the URL. A
     * 10-character URL therefore gives a 17-byte packet, and the request ID sent here comes back
     * in the matching TransferStatus.
     */
    private fun transferUrl(command: Byte, url: String, requestId: Int): ByteArray =
        ByteBuffer.allocate(7 + url.toByteArray(Charsets.US_ASCII).size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(command)
            .put(TRANSFER_V2_MAGIC)
            .put(TRANSFER_V2_VERSION)
            .putInt(requestId)
            .put(url.toByteArray(Charsets.US_ASCII)).array()

    fun videoUrl(url: String, requestId: Int): ByteArray = transferUrl(IMG_CMD_VIDEO_URL, url, requestId)
    fun imageUrl(url: String, requestId: Int): ByteArray = transferUrl(IMG_CMD_IMAGE_URL, url, requestId)
    fun firmwareUrl(url: String, requestId: Int): ByteArray = transferUrl(IMG_CMD_FIRMWARE_URL, url, requestId)

    /**
     * Older packet form: one command byte followed by the UTF-8 URL, with no magic, version or
     * request ID.
     */
    fun legacyFirmwareUrl(url: String): ByteArray =
        byteArrayOf(IMG_CMD_FIRMWARE_URL) + url.toByteArray(Charsets.UTF_8)

    /**
     * CRC32.value is an unsigned 32-bit number held in a Long; toInt keeps its low 32 bits, so the
     * Int has the same bit pattern that imageBegin writes.
     */
    fun crc32(data: ByteArray): Int {
        val crc = CRC32()
        crc.update(data)
        return crc.value.toInt()
    }

    /**
     * A first byte other than the magic is read as a one-byte legacy status, and an empty array
     * gives null. A versioned packet needs at least 9 bytes and the expected version.
     * A00221012A00000032 is parsed as operation 0x21, status 1, requestId 42 and progress 50, with
     * detail 0 because byte 9 is absent.
     */
    fun parseTransferStatus(data: ByteArray): TransferStatus? {
        if (data.firstOrNull() != TRANSFER_V2_MAGIC) {
            return data.firstOrNull()?.let {
                TransferStatus(0, it.toInt() and 0xFF, 0, 0, false, 0)
            }
        }
        if (data.size < 9 || data[1] != TRANSFER_V2_VERSION) return null
        return TransferStatus(
            operation = data[2].toInt() and 0xFF,
            status = data[3].toInt() and 0xFF,
            requestId = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int,
            progress = data[8].toInt() and 0xFF,
            versioned = true,
            detail = if (data.size >= 10) data[9].toInt() and 0xFF else 0,
        )
    }

    /**
     * isBuiltin treats IDs at or above 0x70000000 as built-in media, and isVideo holds only for
     * kind 2.
     */
    data class MediaItem(val id: Long, val kind: Int) {
        val isVideo: Boolean get() = kind == 2
        val isBuiltin: Boolean get() = id >= 0x70000000L
    }

    /**
     * Reads a little-endian 16-bit count and then 6-byte entries: a 4-byte unsigned ID, 1 kind
     * byte, and one byte that is skipped. Once an entry would run past the end of the data, it and
     * every later entry are left out, so a short packet gives a shorter list.
     */
    fun parseMediaList(data: ByteArray): List<MediaItem> {
        val items = mutableListOf<MediaItem>()
        if (data.size < 2) return items
        val count = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)
        var cursor = 2
        repeat(count) {
            if (cursor + 6 > data.size) return@repeat
            val id = (data[cursor].toLong() and 0xFF) or
                    ((data[cursor + 1].toLong() and 0xFF) shl 8) or
                    ((data[cursor + 2].toLong() and 0xFF) shl 16) or
                    ((data[cursor + 3].toLong() and 0xFF) shl 24)
            val kind = data[cursor + 4].toInt() and 0xFF
            items.add(MediaItem(id, kind))
            cursor += 6
        }
        return items
    }

    /**
     * Only the low 32 bits of the ID are written, as 4 little-endian bytes.
     */
    fun selectMedia(id: Long): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id.toInt()).array()

    const val MEDIA_SELECT_SEQUENCE_MAGIC: Byte = 0xA5.toByte()

    /** 连续播放序列：1～5 个视频 ID，按顺序编码。 */
    fun selectVideoSequence(ids: List<Long>): ByteArray {
        require(ids.size in 1..5) { "连续播放必须选择 1-5 个视频" }
        // The packet is the magic, the count, then 4 bytes per ID, so three videos give 2 + 12 =
        // 14 bytes.
        return ByteBuffer.allocate(2 + ids.size * 4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .apply {
                put(MEDIA_SELECT_SEQUENCE_MAGIC)
                put(ids.size.toByte())
                ids.forEach { putInt(it.toInt()) }
            }
            .array()
    }
    /**
     * One count byte followed by each ID as 4 little-endian bytes; two IDs give a 9-byte packet.
     */
    fun deleteMedia(ids: List<Long>): ByteArray {
        val buffer = ByteBuffer.allocate(1 + ids.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(ids.size.toByte())
        ids.forEach { buffer.putInt(it.toInt()) }
        return buffer.array()
    }

    /**
     * The percentage is clamped to 5..100 before it is sent, so 2 becomes 5 and 150 becomes 100.
     */
    fun setBrightness(pct: Int): ByteArray =
        byteArrayOf(DEV_CMD_BRIGHTNESS, pct.coerceIn(BL_MIN_PCT, 100).toByte())
    fun screenOff(): ByteArray = byteArrayOf(DEV_CMD_SCREEN_OFF)
    fun screenOn(): ByteArray = byteArrayOf(DEV_CMD_SCREEN_ON)
    /**
     * An empty reply reads as 100, and a byte above 100, such as 200, is clamped to 100.
     */
    fun parseBrightness(data: ByteArray): Int = if (data.isNotEmpty()) (data[0].toInt() and 0xFF).coerceIn(0, 100) else 100

    /**
     * Builds a 6-byte packet: SET, the action index, then the 32-bit media ID.
     */
    fun setDynamicBinding(action: Int, id: Long): ByteArray {
        require(action in 0 until DYNAMIC_ACTION_COUNT)
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
            .put(DYNAMIC_CMD_SET).put(action.toByte()).putInt(id.toInt()).array()
    }
    fun clearDynamicBinding(action: Int): ByteArray {
        require(action in 0 until DYNAMIC_ACTION_COUNT)
        return byteArrayOf(DYNAMIC_CMD_CLEAR, action.toByte())
    }

    /** 联调触发指定动作的绑定。 */
    fun triggerDynamicBinding(action: Int): ByteArray {
        require(action in 0 until DYNAMIC_ACTION_COUNT)
        return byteArrayOf(DYNAMIC_CMD_TRIGGER_TEST, action.toByte())
    }

    data class CalibrationStatus(val stage: Int, val status: Int, val quality: Int)

    /** 标定包：固定 5 字节，带魔数和版本号。 */
    fun parseCalibrationStatus(data: ByteArray): CalibrationStatus? {
        if (data.size != 5) return null
        if (data[0].toInt() and 0xFF != CALIB_STATUS_MAGIC) return null
        if (data[1].toInt() and 0xFF != CALIB_STATUS_VERSION) return null
        return CalibrationStatus(
            stage = data[2].toInt() and 0xFF,
            status = data[3].toInt() and 0xFF,
            quality = (data[4].toInt() and 0xFF).coerceIn(0, 100),
        )
    }

    fun rebootCommand(): ByteArray = byteArrayOf(
        DYNAMIC_CMD_REBOOT,
        REBOOT_MAGIC0,
        REBOOT_MAGIC1,
    )

    /** 命令字节 + km/h，U16 小端。 */
    fun speedCommand(op: Byte, kmh: Int): ByteArray {
        val v = kmh.coerceIn(0, 0xFFFF)
        return byteArrayOf(op, (v and 0xFF).toByte(), ((v shr 8) and 0xFF).toByte())
    }
    fun calibCommand(op: Byte): ByteArray = byteArrayOf(op)

    /**
     * Accepts only an 18-byte packet that starts with SET followed by a count of 4. Each ID is
     * read as unsigned, so bytes FFFFFFFF give 4294967295 rather than -1.
     */
    fun parseDynamicBindings(data: ByteArray): List<Long>? {
        if (data.size != 2 + DYNAMIC_ACTION_COUNT * 4 ||
            data[0] != DYNAMIC_CMD_SET ||
            (data[1].toInt() and 0xFF) != DYNAMIC_ACTION_COUNT) return null
        val b = ByteBuffer.wrap(data, 2, DYNAMIC_ACTION_COUNT * 4).order(ByteOrder.LITTLE_ENDIAN)
        return List(DYNAMIC_ACTION_COUNT) { b.int.toLong() and 0xFFFF_FFFFL }
    }

    /** 关闭时不夹带 ID。 */
    fun staticHold(enable: Boolean, deviceId: Long): ByteArray {
        val id = if (enable) deviceId else 0L
        return byteArrayOf(
            if (enable) 1 else 0,
            (id and 0xFF).toByte(),
            ((id shr 8) and 0xFF).toByte(),
            ((id shr 16) and 0xFF).toByte(),
            ((id shr 24) and 0xFF).toByte(),
        )
    }

    /**
     * The reply layout has one more byte than the packet staticHold builds: byte 0 must be SET,
     * byte 1 is the flag and bytes 2 to 5 hold the unsigned ID. Any packet shorter than 6 bytes
     * gives null.
     */
    fun parseStaticHold(data: ByteArray): Pair<Boolean, Long>? {
        if (data.size < 6 || data[0] != DYNAMIC_CMD_SET) return null
        val id = ByteBuffer.wrap(data, 2, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFF_FFFFL
        return (data[1] != 0.toByte()) to id
    }
}
