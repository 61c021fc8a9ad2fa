/*
 * Downloads the APK described by an UpdateInfo into the app cache, hashing it with SHA-256 and
 * enforcing a size limit while reporting progress. Bytes go to a .part file, which is renamed to
 * the final name only after its hash matches the server's value. Every failure is thrown as an
 * exception.
 */
package com.alvivio.bajiapp

import android.content.Context
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import okhttp3.Request

// 120 MiB upper bound for a downloaded APK.
private const val MAX_APK_BYTES = 125_829_120L

internal suspend fun downloadApkFile(
    info: AppUpdater.UpdateInfo,
    context: Context,
    onProgress: (Long, Long) -> Unit
): File {
    val downloadUrl = info.downloadUrl ?: error("服务端没有返回 APK 下载链接")
    val expectedSha = info.sha256?.lowercase(Locale.US)
    // This check runs before any network request, so a missing or malformed hash stops the update.
    // The value is lowercased first, so an uppercase 64-digit hex value still passes.
    check(expectedSha != null && expectedSha.matches(Regex("[0-9a-f]{64}"))) { "服务端未返回有效 APK SHA256，已阻止安装" }
    val response = AppUpdater.httpClient.newCall(
        Request.Builder()
            .url(URL(downloadUrl))
            .get()
            .header("User-Agent", AppUpdater.userAgent(context))
            .header("Accept", "application/vnd.android.package-archive")
            .build()
    ).execute()

    response.use { res ->
        if (!res.isSuccessful) {
            val body = res.body?.string().orEmpty().take(120)
            throw LocalizedError(R.string.err_apk_download_http, arrayOf(res.code, body), "APK 下载失败:HTTP ${res.code} $body")
        }
        val body = res.body ?: error("APK 下载响应为空")
        // contentLength() is -1 when the server sends no length, so the size from the update info
        // is used instead. If that is 0 as well, total stays 0, meaning the length is unknown.
        val total = body.contentLength().takeIf { it > 0 } ?: info.fileSize
        if (total > MAX_APK_BYTES) {
            throw LocalizedError(R.string.err_apk_too_large, arrayOf(AppUpdater.megabytes(total)), "APK 文件过大:${AppUpdater.formatSize(total)}")
        }
        val dir = File(context.cacheDir, "app_updates").apply { mkdirs() }
        val safeName = info.fileName?.takeIf { it.endsWith(".apk", ignoreCase = true) }
            ?: "baji-${info.versionCode ?: System.currentTimeMillis()}.apk"
        val file = File(dir, safeName)
        val temp = File(dir, "$safeName.part")
        val digest = MessageDigest.getInstance("SHA-256")
        var downloaded = 0L
        body.byteStream().use { input ->
            temp.outputStream().use { output ->
                val buffer = ByteArray(8 * 1024)
                // With a known total, reads are capped at it: for 10,000 bytes the reads ask for
                // 8,192 and then 1,808 bytes, and any extra bytes are left unread. With a total of
                // 0, the loop runs to end of stream.
                var remaining = if (total > 0) total else Long.MAX_VALUE
                while (remaining > 0) {
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt()).takeIf { it >= 0 } ?: break
                    downloaded += read
                    remaining -= read
                    // This limit only matters when the length is unknown, because a known total
                    // has already passed the size check and caps downloaded.
                    if (downloaded > MAX_APK_BYTES) {
                        throw LocalizedError(R.string.err_apk_exceeds_limit, arrayOf(AppUpdater.megabytes(MAX_APK_BYTES)), "APK 文件超过 ${AppUpdater.formatSize(MAX_APK_BYTES)}")
                    }
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    onProgress(downloaded, total)
                }
            }
        }
        val actualSha = AppUpdater.toHex(digest.digest())
        if (expectedSha != actualSha) {
            temp.delete()
            error("APK 校验失败:SHA256 不一致")
        }
        if (file.exists() && !file.delete()) error("旧 APK 文件无法覆盖")
        if (!temp.renameTo(file)) error("APK 文件保存失败")
        // When the length was unknown, downloaded is passed as the total so that the final
        // progress reads as complete.
        onProgress(downloaded, if (total > 0) total else downloaded)
        return file
    }
}
