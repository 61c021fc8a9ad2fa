/*
 * Asks the update server whether a newer stable Android build exists for this app and device, and
 * maps the reply into an UpdateInfo. The GET query carries the package name, the current version
 * and device details. Package id, version name and version code fall back to a nested
 * active_package object when they are missing at the top level.
 */
package com.alvivio.bajiapp

import android.content.Context
import android.os.Build
import java.net.URL

internal suspend fun fetchUpdateInfo(context: Context): AppUpdater.UpdateInfo {

    val query = AppUpdater.toQueryString(
        mapOf(
            "target_type" to "android",
            "app_id" to context.packageName,
            "channel" to "stable",
            "current_version_code" to AppUpdater.currentVersionCode(context).toString(),
            "current_version_name" to AppUpdater.currentVersionName(context),
            "device_id" to AppUpdater.deviceId(context),
            "device_name" to "${Build.BRAND} ${Build.MODEL}",
            "client_id" to AppUpdater.deviceId(context)
        )
    )

    val url = URL("https://updates.example/ota/api/ota/check?$query")
    val raw = AppUpdater.requestJson(url)

    val data = AppUpdater.unwrapData(raw)
    // active_package is optional, and if both it and the top-level key are missing, the field is
    // null. An absolute download_url replaces the base URL instead of being joined to it.
    val activePackage = data.optJSONObject("active_package")
    // A relative download path is resolved against the OTA base URL.
    val downloadUrl = AppUpdater.optStringOrNull(data, "download_url")?.let { path ->
        URL(URL("https://updates.example/ota/"), path).toString()
    }

    // Missing flags default to false, and a missing file_size defaults to 0, which downloadApkFile
    // treats as an unknown length.
    return AppUpdater.UpdateInfo(
        updateAvailable = data.optBoolean("update_available", false),
        packageId = AppUpdater.optStringOrNull(data, "package_id")
            ?: activePackage?.let { AppUpdater.optStringOrNull(it, "package_id") },
        versionName = AppUpdater.optStringOrNull(data, "version_name")
            ?: activePackage?.let { AppUpdater.optStringOrNull(it, "version_name") },
        versionCode = AppUpdater.optLongOrNull(data, "version_code")
            ?: activePackage?.let { AppUpdater.optLongOrNull(it, "version_code") },
        fileName = AppUpdater.optStringOrNull(data, "file_name"),
        fileSize = AppUpdater.optLongOrNull(data, "file_size") ?: 0L,
        sha256 = AppUpdater.optStringOrNull(data, "sha256"),
        forceUpdate = data.optBoolean("force_update", false),
        releaseNotes = AppUpdater.optStringOrNull(data, "release_notes"),
        downloadUrl = downloadUrl
    )
}
