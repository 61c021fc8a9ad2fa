/*
 * Talks to an HTTPS update service to decide whether a connected device needs new firmware,
 * downloads that firmware and reports how the update went. JSON reported by the device is parsed
 * into DeviceInfo, which check() sends as query parameters. The UpdateInfo that comes back is
 * screened by validateUpdateInfo, packed by buildDeviceManifest into a little-endian binary
 * header, and downloaded by downloadFirmware into the cache directory with length and SHA-256
 * checks. Every HTTP call goes through openConnection, and the public suspend functions move their
 * blocking work onto Dispatchers.IO. The object keeps no mutable state between calls.
 */
package com.alvivio.bajiapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Base64
import com.alvivio.bajiapp.ble.Protocol
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object JieliFirmwareUpdater {
    private const val OTA_HOST = "ota-host.example"
    /**
     * Base for the check and report endpoints, and the base against which relative download URLs
     * are resolved; OTA_HOST is also the only host that validateUpdateInfo accepts for downloads.
     */
    private const val OTA_BASE_URL = "https://$OTA_HOST/ota"
    private const val TARGET_TYPE = "jieli"
    private const val CHANNEL = "stable"
    /**
     * Both timeouts are applied to every connection in openConnection; the read timeout limits the
     * wait between reads, not the whole download.
     */
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 60_000
    /**
     * 0xC00000 bytes is 12 MiB; this caps both the file size the server declares and the bytes
     * actually streamed to disk.
     */
    private const val MAX_FIRMWARE_BYTES = 0xC00000L
    /**
     * validateUpdateInfo expects one of these two algorithm names depending on
     * DeviceInfo.legacyManifestV1, and buildDeviceManifest uses the same names to pick the header
     * layout.
     */
    private const val SIGNATURE_ALGORITHM = ""
    private const val LEGACY_SIGNATURE_ALGORITHM = ""
    /**
     * parseDeviceInfo rejects any product model that is not in this set with a LocalizedError.
     */
    private val SUPPORTED_PRODUCT_MODELS = setOf("", "", "")
    /**
     * Keyed by product model. A device that omits hardware_rev passes only if its model is listed
     * here and its version code does not exceed maxVersionCode; it then takes the listed hardware
     * revision.
     */
    private val LEGACY_MIGRATIONS = mapOf(
        "" to LegacyMigration("", 2_026_070_103L),
        "" to LegacyMigration("", 2_026_071_303L),
    )

    /**
     * Snapshot of one device report; raw keeps the trimmed JSON text exactly as received.
     */
    data class DeviceInfo(
        val productModel: String,
        val hardwareRev: String,
        val versionName: String,
        val versionCode: Long,
        val legacyManifestV1: Boolean,
        val capabilities: DeviceCapabilities?,
        val mac: String?,
        val name: String?,
        val buildTime: String?,
        val uploadAp: UploadAp?,
        val speedGateKMH: Int?,
        val brakeDropKMH: Int?,
        val loopImageSec: Int?,
        val motionSens: Int,
        val raw: String,
    ) {
        // Uses mac if present, otherwise name, otherwise productModel; colons are removed before
        // the regex replacement, and the result gets a fixed prefix.
        val deviceId: String
            get() = "jieli-" + (mac ?: name ?: productModel)
                .replace(":", "")
                .replace(Regex(""), "-")
    }

    private data class LegacyMigration(
        val hardwareRev: String,
        val maxVersionCode: Long,
    )

    /**
     * Each field is range-checked in parseDeviceInfo before this is built, so stored values always
     * fit in Int.
     */
    data class DeviceCapabilities(
        val maxFrames: Int,
        val maxFps: Int,
        val maxBytes: Int,
        val maxWidth: Int,
        val maxHeight: Int,
    )

    /** 设备当前保存的上传 AP 配置。 */
    data class UploadAp(
        val active: Boolean,
        val ssid: String,
        val password: String,
        val ip: String,
    )

    /**
     * Mirrors the check response; most fields are nullable because they are read with optional
     * lookups, and a missing file_size becomes 0, which validateUpdateInfo rejects.
     */
    data class UpdateInfo(
        val updateAvailable: Boolean,
        val packageId: String?,
        val targetType: String?,
        val productModel: String?,
        val hardwareRev: String?,
        val versionName: String?,
        val versionCode: Long?,
        val fileName: String?,
        val fileSize: Long,
        val sha256: String?,
        val signatureAlgorithm: String?,
        val firmwareSignature: String?,
        val forceUpdate: Boolean,
        val releaseNotes: String?,
        val downloadUrl: String?,
    )

    fun parseDeviceInfo(bytes: ByteArray?): DeviceInfo {
        /**
         * A null array and whitespace-only text both become an empty string, so both reach the
         * blank check below.
         */
        val raw = bytes?.toString(Charsets.UTF_8)?.trim().orEmpty()
        if (raw.isBlank()) throw IllegalArgumentException("设备信息为空，已阻止固件升级")
        /**
         * Malformed JSON is rethrown as IllegalStateException, and the parser's own exception is
         * discarded.
         */
        val json = runCatching { JSONObject(raw) }.getOrElse { throw IllegalStateException("") }
        /**
         * product_model is preferred and model is the fallback; a blank value counts as missing
         * because optStringOrNull returns null for it.
         */
        val productModel = json.optStringOrNull("product_model")
            ?: json.optStringOrNull("model")
            ?: throw IllegalStateException("")
        if (productModel !in SUPPORTED_PRODUCT_MODELS) {
            throw LocalizedError(
                R.string.err_unsupported_model,
                arrayOf(productModel),
                "不支持的设备产品型号：$productModel",
            )
        }
        val versionName = json.optStringOrNull("version_name")
            ?: json.optStringOrNull("")
            ?: throw IllegalStateException("")
        /**
         * optLongOrNull accepts a JSON number or a numeric string: "12" gives 12, a number 1.5 is
         * truncated to 1, and the string "1.5" gives null and throws.
         */
        val versionCode = json.optLongOrNull("version_code") ?: throw IllegalStateException("")
        require(versionCode > 0) { "" }
        val reportedHardwareRev = json.optStringOrNull("hardware_rev")
        /**
         * The migration is looked up only when hardware_rev is absent, so a device that reports
         * its revision never counts as legacy, even if its model is in the map.
         */
        val migration = LEGACY_MIGRATIONS[productModel].takeIf { reportedHardwareRev == null }
        val legacyManifestV1 = migration != null
        val hardwareRev = if (reportedHardwareRev != null) {
            require(reportedHardwareRev.matches(Regex(""))) { "" }
            reportedHardwareRev
        } else {
            // With maxVersionCode 2_026_070_103, version code 2_026_070_103 passes and
            // 2_026_070_104 throws IllegalArgumentException.
            require(migration != null && versionCode in 1..migration.maxVersionCode) {
                "设备未返回 hardware_rev，且不在受控迁移范围"
            }
            migration.hardwareRev
        }
        /**
         * The capabilities object is optional as a whole, but once it is present all five fields
         * must exist and be in range, or requireIntInRange throws.
         */
        val capabilities = json.optJSONObject("capabilities")?.let { caps ->
            DeviceCapabilities(
                caps.requireIntInRange("max_frames", 1, 0xFFFF),
                caps.requireIntInRange("max_fps", 1, 120),
                caps.requireIntInRange("max_bytes", 1024, 0x4000000),
                caps.requireIntInRange("max_width", 128, 4096),
                caps.requireIntInRange("max_height", 128, 4096),
            )
        }
        // 解析设备上传 AP 配置；缺字段则忽略。
        val uploadAp = json.optJSONObject("uploadAp")?.let { ap ->
            val ssid = ap.optStringOrNull("ssid")
            val password = ap.optStringOrNull("")
            val ip = ap.optStringOrNull("")
            // All three strings are required or uploadAp stays null; active defaults to 0 and any
            // non-zero value counts as true.
            if (ssid != null && password != null && ip != null) {
                UploadAp(ap.optInt("active", 0) != 0, ssid, password, ip)
            } else null
        }
        // mac 用于生成设备 ID；缺失时为 null。
        // 可选的设备设置字段，缺失时为 null，取值限制在合法范围内。
        return DeviceInfo(
            productModel = productModel,
            hardwareRev = hardwareRev,
            versionName = versionName,
            versionCode = versionCode,
            legacyManifestV1 = legacyManifestV1,
            capabilities = capabilities,
            mac = json.optStringOrNull("mac"),
            name = json.optStringOrNull("name"),
            buildTime = json.optStringOrNull("build_time"),
            uploadAp = uploadAp,
            speedGateKMH = json.optLongOrNull("speedGate")?.toInt()?.coerceIn(0, 200),
            brakeDropKMH = json.optLongOrNull("brakeDrop")?.toInt()?.coerceIn(0, 200),
            loopImageSec = json.optLongOrNull("loopImageSec")?.toInt()?.coerceIn(Protocol.LOOP_IMAGE_SEC_MIN, Protocol.LOOP_IMAGE_SEC_MAX),
            motionSens = (json.optLongOrNull("motionSens")?.toInt() ?: Protocol.MOTION_SENS_DEFAULT).coerceIn(1, 5),
            raw = raw,
        )
    }

    /**
     * Reads the value as Long, so an out-of-range number such as 5_000_000_000 is rejected before
     * toInt could wrap it. A missing field and an out-of-range field raise different error
     * resources; for example, max_fps 240 fails the range 1..120.
     */
    private fun JSONObject.requireIntInRange(name: String, min: Int, max: Int): Int {
        val value = optLongOrNull(name)
            ?: throw LocalizedError(R.string.err_capability_missing, arrayOf(name), "设备能力字段 $name")
        if (value !in min..max) throw LocalizedError(R.string.err_capability_invalid, arrayOf(name), "设备能力字段 $name")
        return value.toInt()
    }

    /**
     * Only fetches and parses the response; the returned UpdateInfo still has to go through
     * validateUpdateInfo.
     */
    suspend fun check(context: Context, device: DeviceInfo): UpdateInfo = withContext(Dispatchers.IO) {
        fetchUpdateInfo(device, context)
    }

    internal fun validateUpdateInfo(device: DeviceInfo, info: UpdateInfo) {
        // No update means there is nothing to check. Otherwise the checks run in this order and
        // throw at the first failure: target type, model, hardware revision, package fields,
        // signature and download URL.
        if (!info.updateAvailable) return
        if (info.targetType != TARGET_TYPE) throw IllegalArgumentException("服务端 target_type 不匹配")
        if (info.productModel != device.productModel) {
            // When the server sends no model, a placeholder string resource takes its place in the
            // message arguments.
            throw LocalizedError(
                R.string.err_model_mismatch,
                arrayOf(info.productModel ?: ResArg(R.string.err_value_empty), device.productModel),
                "${info.productModel ?: ResArg(R.string.err_value_empty)}${device.productModel}",
            )
        }
        if (info.hardwareRev != device.hardwareRev) {
            throw LocalizedError(
                R.string.err_hwrev_mismatch,
                arrayOf(info.hardwareRev ?: ResArg(R.string.err_value_empty), device.hardwareRev),
                "${info.hardwareRev ?: ResArg(R.string.err_value_empty)}${device.hardwareRev}",
            )
        }
        require(!info.packageId.isNullOrBlank()) { "" }
        require((info.versionCode ?: 0L) > 0L) { "" }
        // A missing size defaults to 0 and fails here, as does anything above 12 MiB.
        require(info.fileSize in 1..MAX_FIRMWARE_BYTES) { "服务端固件大小非法" }
        require(info.sha256?.matches(Regex("")) == true) { "服务端未返回有效 SHA256" }
        // A legacy device must be offered the legacy algorithm and a current device the current
        // one; any other pairing fails.
        require(info.signatureAlgorithm == if (device.legacyManifestV1) LEGACY_SIGNATURE_ALGORITHM else SIGNATURE_ALGORITHM) { "" }
        // Base64 that cannot be decoded counts as size 0 and fails. The decoded signature must be
        // exactly 256 bytes, which is also what buildDeviceManifest requires.
        require(runCatching { Base64.decode(info.firmwareSignature.orEmpty(), Base64.DEFAULT).size }.getOrDefault(0) == 256) { "" }
        val url = runCatching { URL(info.downloadUrl) }.getOrNull()
        // Passes only for a parseable https URL whose host equals OTA_HOST, ignoring case; a null
        // URL fails because the URL constructor throws inside runCatching.
        require(url != null && url.protocol == "https" && url.host.equals(OTA_HOST, ignoreCase = true)) {
            "固件下载地址不是受信 HTTPS 主机"
        }
    }

    /**
     * Depends on fields that validateUpdateInfo checks: the !! calls throw NullPointerException
     * when a field is missing. signatureAlgorithm selects one of two layouts.
     */
    fun buildDeviceManifest(info: UpdateInfo): ByteArray {
        require(info.updateAvailable) { "没有可下发的固件" }
        val model = info.productModel!!.toByteArray(Charsets.UTF_8)
        val packageId = info.packageId!!.toByteArray(Charsets.US_ASCII)
        val signature = Base64.decode(info.firmwareSignature!!, Base64.DEFAULT)
        // Turns the hex digest into bytes two characters at a time, so "0a" becomes 10 and 64 hex
        // characters give 32 bytes.
        val digest = info.sha256!!.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Lengths are written as single bytes, hence the 63-byte limit; the 256-byte signature
        // length is written as a short.
        require(model.size in 1..63 && packageId.size in 1..63 && signature.size == 256)
        // Legacy layout: two one-byte fields set to 1, model length, package id length, signature
        // length as a short, a zero short, version code and file size as 32-bit ints, then the
        // digest, model, package id and signature.
        if (info.signatureAlgorithm == LEGACY_SIGNATURE_ALGORITHM) {
            return ByteBuffer.allocate(52 + model.size + packageId.size + signature.size)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(byteArrayOf())
                .put(1).put(1)
                .put(model.size.toByte())
                .put(packageId.size.toByte())
                .putShort(signature.size.toShort())
                .putShort(0)
                .putInt(info.versionCode!!.toInt())
                .putInt(info.fileSize.toInt())
                .put(digest)
                .put(model)
                .put(packageId)
                .put(signature)
                .array()
        }
        // Any algorithm other than the two known names makes require throw here.
        require(info.signatureAlgorithm == SIGNATURE_ALGORITHM)
        val hardwareRev = info.hardwareRev!!.toByteArray(Charsets.UTF_8)
        // Hardware revision bytes must number between 1 and 32.
        require(hardwareRev.size in 1..32)
        // Current layout adds the hardware revision length after the model length, a zero byte
        // before the signature length, and the hardware revision bytes between model and package
        // id. Example: model 5, revision 2, package id 10 and signature 256 bytes allocate
        // 52+5+2+10+256 = 325 bytes.
        return ByteBuffer.allocate(52 + model.size + hardwareRev.size + packageId.size + signature.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf())
            .put(2)
            .put(1)
            .put(model.size.toByte())
            .put(hardwareRev.size.toByte())
            .put(packageId.size.toByte())
            .put(0)
            .putShort(signature.size.toShort())
            .putInt(info.versionCode!!.toInt())
            .putInt(info.fileSize.toInt())
            .put(digest)
            .put(model)
            .put(hardwareRev)
            .put(packageId)
            .put(signature)
            .array()
    }

    /**
     * onProgress is called on the IO dispatcher thread after every chunk, not on the caller's
     * thread.
     */
    suspend fun downloadFirmware(context: Context, info: UpdateInfo, onProgress: (Long, Long) -> Unit): File =
        withContext(Dispatchers.IO) {
            downloadInBackground(info, context, onProgress)
        }

    /**
     * Network failures never reach the caller, because sendReport wraps all of its work in
     * runCatching.
     */
    suspend fun report(
        context: Context,
        device: DeviceInfo,
        info: UpdateInfo,
        status: String,
        message: String,
    ) {
        withContext(Dispatchers.IO) {
            sendReport(context, info, device, status, message)
        }
    }

    internal fun openConnection(context: Context, url: URL): HttpURLConnection {
        // When a suitable network is found, the connection is bound to that network instead of the
        // system default.
        val connection = (preferredOtaNetwork(context)?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        // Caching is off, so every check and download reaches the server.
        connection.useCaches = false
        return connection
    }

    // 优先选择已验证可上网的网络，否则取第一个具备上网能力的网络。
    private fun preferredOtaNetwork(context: Context): Network? {
        // Without a ConnectivityManager this returns null, and openConnection falls back to
        // url.openConnection().
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val available = manager.allNetworks.filter { network ->
            manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
        // A validated network wins; otherwise the first network with internet capability is used;
        // null if there is none.
        return available.firstOrNull { network ->
            manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        } ?: available.firstOrNull()
    }

    private fun fetchUpdateInfo(device: DeviceInfo, context: Context): UpdateInfo {
        val query = mapOf(
            "target_type" to TARGET_TYPE,
            "channel" to CHANNEL,
            "product_model" to device.productModel,
            "hardware_rev" to device.hardwareRev,
            "current_version_code" to device.versionCode.toString(),
            "current_version_name" to device.versionName,
            "device_id" to device.deviceId,
        ).toQueryString()
        // unwrapData accepts both a success/data envelope and a bare JSON object.
        val data = unwrapData(requestJson(context, URL("$OTA_BASE_URL/api/ota/check?$query")))
        // A relative download_url is resolved against the base with a trailing slash, so
        // "files/fw.bin" becomes "$OTA_BASE_URL/files/fw.bin", while an absolute URL passes
        // through unchanged; a malformed value throws here.
        return UpdateInfo(
            updateAvailable = data.optBoolean("update_available", false),
            packageId = data.optStringOrNull("package_id"),
            targetType = data.optStringOrNull("target_type"),
            productModel = data.optStringOrNull("product_model"),
            hardwareRev = data.optStringOrNull("hardware_rev"),
            versionName = data.optStringOrNull("version_name"),
            versionCode = data.optLongOrNull("version_code"),
            fileName = data.optStringOrNull("file_name"),
            fileSize = data.optLongOrNull("file_size") ?: 0L,
            sha256 = data.optStringOrNull("sha256"),
            signatureAlgorithm = data.optStringOrNull("signature_algorithm"),
            firmwareSignature = data.optStringOrNull("firmware_signature"),
            forceUpdate = data.optBoolean("force_update", false),
            releaseNotes = data.optStringOrNull("release_notes"),
            downloadUrl = data.optStringOrNull("download_url")?.let { URL(URL("$OTA_BASE_URL/"), it).toString() },
        )
    }

    // 边下载边计算 SHA256，写入 .part 文件，长度与哈希都一致后才改为正式文件名。
    private fun downloadInBackground(info: UpdateInfo, context: Context, onProgress: (Long, Long) -> Unit): File {
        // A missing download URL raises IllegalStateException through error().
        val connection = openConnection(context, URL(info.downloadUrl ?: error("服务端没有返回固件下载链接")))
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                // The error body is cut to 120 characters so the message stays short.
                val body = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty().take(120)
                throw LocalizedError(R.string.err_fw_download_http, arrayOf(code, body), "$code $body")
            }
            val dir = File(context.cacheDir, "firmware_updates").apply { mkdirs() }
            // The name depends only on the version code, so downloading the same version again
            // replaces the earlier file.
            val file = File(dir, "firmware-${info.versionCode}.bin")
            val temp = File(dir, "${file.name}.part")
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            connection.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        // read returns -1 at end of stream; takeIf turns that into null, which
                        // ends the loop.
                        val read = input.read(buffer).takeIf { it >= 0 } ?: break
                        downloaded += read
                        // The count is checked before hashing and writing, so the chunk that
                        // crosses 12 MiB is never written to the file.
                        if (downloaded > MAX_FIRMWARE_BYTES) {
                            throw LocalizedError(R.string.err_fw_exceeds_limit, arrayOf(megabytes(MAX_FIRMWARE_BYTES)), formatSize(MAX_FIRMWARE_BYTES))
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // The total passed on is the server-declared fileSize, not the response's
                        // Content-Length.
                        onProgress(downloaded, info.fileSize)
                    }
                }
            }
            // Truncated or overlong downloads are rejected and the .part file is deleted.
            if (downloaded != info.fileSize) {
                temp.delete()
                throw LocalizedError(R.string.err_fw_length_mismatch, arrayOf(info.fileSize, downloaded), "${info.fileSize} $downloaded")
            }
            // The computed hex is lowercase, so the expected hash is lowercased too; a server hash
            // in uppercase still matches.
            if (digest.digest().toHex() != info.sha256?.lowercase(Locale.US)) {
                temp.delete()
                error("固件校验失败:SHA256 不一致")
            }
            // Any existing file is removed first, because File.renameTo can fail when the target
            // already exists.
            if (file.exists() && !file.delete()) error("旧固件文件无法覆盖")
            if (!temp.renameTo(file)) error("固件文件保存失败")
            return file
        } finally {
            connection.disconnect()
        }
    }

    // 上报升级状态；任何失败都被忽略。
    private fun sendReport(context: Context, info: UpdateInfo, device: DeviceInfo, status: String, message: String) {
        // Any exception, including one thrown while building the body, is discarded.
        runCatching {
            val body = JSONObject()
                .put("package_id", info.packageId)
                .put("target_type", TARGET_TYPE)
                .put("channel", CHANNEL)
                .put("product_model", device.productModel)
                .put("hardware_rev", device.hardwareRev)
                .put("device_id", device.deviceId)
                .put("current_version_name", device.versionName)
                .put("current_version_code", device.versionCode)
                .put("target_version_name", info.versionName)
                .put("target_version_code", info.versionCode)
                .put("status", status)
                .put("message", message)
            val connection = openConnection(context, URL("$OTA_BASE_URL/api/ota/report"))
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode makes the request complete; the status itself is not used.
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun requestJson(context: Context, url: URL): JSONObject {
        val connection = openConnection(context, url)
        return try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.connect()
            val code = connection.responseCode
            // On a non-2xx status the body is read from errorStream, so the server's error text
            // can go into the exception.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            if (code !in 200..299) {
                throw LocalizedError(
                    R.string.err_fw_check_http,
                    arrayOf(code, body.take(120)),
                    "$code ${body.take(120)}",
                )
            }
            // A 2xx body that is not a JSON object throws JSONException.
            JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    private fun unwrapData(root: JSONObject): JSONObject {
        // A missing success flag is treated as success; an explicit false throws with the server's
        // message.
        if (root.has("success") && !root.optBoolean("success", false)) {
            throw IllegalStateException(root.optString("message", ""))
        }
        // Without a data object, the root itself is used as the payload.
        return root.optJSONObject("data") ?: root
    }

    /**
     * Masking with 0xFF keeps negative bytes from turning into long hex strings: byte -1 becomes
     * "ff".
     */
    private fun ByteArray.toHex(): String =
        joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }

    private fun formatSize(bytes: Long): String =
        String.format(Locale.US, "", bytes / 1024.0 / 1024.0)

    /**
     * For MAX_FIRMWARE_BYTES this gives 12.0.
     */
    private fun megabytes(bytes: Long): Double = bytes / 1024.0 / 1024.0

    /**
     * Absent keys, JSON null and blank strings all give null; a non-string value is converted to
     * text, so 5 becomes "5".
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    /**
     * Numbers are truncated toward zero and strings must parse as whole integers; any other type,
     * such as a boolean or an object, gives null.
     */
    private fun JSONObject.optLongOrNull(name: String): Long? {
        if (!has(name) || isNull(name)) return null
        return runCatching {
            when (val value = get(name)) {
                is Number -> value.toLong()
                is String -> value.toLongOrNull()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Keys and values are each form-encoded and joined with "&"; the order follows the map's
     * iteration order.
     */
    private fun Map<String, String>.toQueryString(): String =
        entries.joinToString("&") { (key, value) -> "${key.urlEncode()}=${value.urlEncode()}" }

    /**
     * Form encoding turns a space into "+" and escapes non-ASCII characters as UTF-8 bytes.
     */
    private fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
}
