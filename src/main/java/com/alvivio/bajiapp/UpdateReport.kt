/*
 * Posts a JSON status report about an update attempt to the server. runCatching turns any failure,
 * including building the URL or making the HTTP call, into a failed Result instead of a throw.
 */
package com.alvivio.bajiapp

import android.content.Context
import android.os.Build
import java.net.URL
import org.json.JSONObject

internal suspend fun reportUpdate(
    context: Context,
    info: AppUpdater.UpdateInfo?,
    status: String,
    message: String?
): Result<AppUpdater.RawHttpResponse> = runCatching {
    val body = JSONObject().apply {
        // When info is null, or one of its fields is null, org.json's put removes that key, so the
        // report omits those target fields.
        put("package_id", info?.packageId)
        put("target_type", "android")
        put("app_id", context.packageName)
        put("channel", "stable")
        put("device_id", AppUpdater.deviceId(context))
        put("device_name", "${Build.BRAND} ${Build.MODEL}")
        put("current_version_name", AppUpdater.currentVersionName(context))
        put("current_version_code", AppUpdater.currentVersionCode(context))
        put("target_version_name", info?.versionName)
        put("target_version_code", info?.versionCode)
        put("status", status)
        put("message", message)
    }
    AppUpdater.httpRequestBytes("POST", URL("https://updates.example/ota/api/ota/report"), AppUpdater.userAgent(context), body.toString().toByteArray(), "application/json; charset=utf-8")
}
