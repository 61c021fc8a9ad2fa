/*
 * Runs an automatic app update check when an activity is visible and, if a newer version is found,
 * shows an update dialog. Concurrency goes through OtaReminderSession: tryBeginAppCheck gates the
 * start, claimAppVersion must succeed before the dialog is shown, and finishAppCheck runs on every
 * exit. If another check is running, the call is reposted on the decor view every 800 ms, up to 30
 * times. The dialog sends "update now" to SettingsActivity with an auto-download extra. For
 * non-forced updates, deferring or cancelling reports "deferred" once.
 */
package com.alvivio.bajiapp

import android.content.Intent
import android.text.format.Formatter
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * 自动检查 App 更新：发现新版本时弹出对话框，用户可「立即更新」进入设置页下载，
 * 也可「稍后提醒」。
 */
object AppUpdateReminder {

    private const val TAG = "AppUpdateReminder"
    private const val RETRY_DELAY_MS = 800L
    private const val MAX_RETRY_COUNT = 30

    /**
     * 在 Activity 可见时检查更新；已有检查在进行时延迟重试。
     */
    fun checkWhenVisible(activity: AppCompatActivity) {
        checkWhenVisible(activity, retryCount = 0)
    }

    private fun checkWhenVisible(activity: AppCompatActivity, retryCount: Int) {
        // Ends the retry chain once the activity is going away, so posted callbacks stop
        // re-entering with a dead activity.
        if (activity.isFinishing || activity.isDestroyed) return
        if (!OtaReminderSession.tryBeginAppCheck()) {
            // Retries only while another check is actually running; any other refusal gives up at
            // once. At most 30 retries of 800 ms each means about 24 seconds of waiting.
            if (OtaReminderSession.isAppCheckRunning() && retryCount < MAX_RETRY_COUNT) {
                activity.window.decorView.postDelayed(
                    { checkWhenVisible(activity, retryCount + 1) },
                    RETRY_DELAY_MS,
                )
            }
            return
        }
        activity.lifecycleScope.launch {
            // Set only after the claim succeeds and the dialog path is committed, so the catch
            // releases the version key only when the report or the dialog fails.
            var versionKeyToRelease: String? = null
            try {
                val info = AppUpdater.check(activity)
                if (!info.updateAvailable) {
                    OtaReminderSession.completeAppCheck()
                    Log.i(TAG, "App 自动更新检查：当前 ${AppUpdater.currentVersionName(activity)} 已是最新版本")
                    return@launch
                }
                val versionKey = OtaReminderSession.appVersionKey(
                    info.packageId,
                    info.versionCode,
                    info.versionName,
                )
                // Used only for the log line: the version name, else the version code, else a
                // fixed label.
                val latestLabel = info.versionName ?: info.versionCode?.toString() ?: "新版"
                // A failed claim means this version is already held elsewhere, so the check
                // completes without a dialog.
                if (!OtaReminderSession.claimAppVersion(versionKey)) {
                    OtaReminderSession.completeAppCheck()
                    return@launch
                }
                // If the activity left the resumed state during the network check, the claim is
                // released so a later visible activity can show this version.
                if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    OtaReminderSession.releaseAppVersion(versionKey)
                    return@launch
                }
                versionKeyToRelease = versionKey
                OtaReminderSession.completeAppCheck()
                Log.i(TAG, "App 自动更新检查：发现版本 $latestLabel")
                AppUpdater.report(activity, info, "checked", "自动检测发现 App 新版本")
                showDialog(activity, info)
            } catch (e: Exception) {
                versionKeyToRelease?.let(OtaReminderSession::releaseAppVersion)
                Log.w(TAG, "App 自动更新检查失败：${e.message}", e)
            } finally {
                // Runs on every path, including the early returns and the exception path.
                OtaReminderSession.finishAppCheck()
            }
        }
    }

    private fun showDialog(activity: AppCompatActivity, info: AppUpdater.UpdateInfo) {
        val versionCurrent = AppUpdater.currentVersionName(activity)
        val codeCurrent = AppUpdater.currentVersionCode(activity)
        val versionNew = info.versionName ?: activity.getString(R.string.m_new)
        val codeNew = info.versionCode
        val notes = info.releaseNotes?.takeIf { it.isNotBlank() }
            ?: activity.getString(R.string.m_no_release_notes_provided)
        // A size of 0 or less shows the unknown-size text instead of a formatted size.
        val sizeText = if (info.fileSize > 0) {
            Formatter.formatShortFileSize(activity, info.fileSize)
        } else {
            activity.getString(R.string.m_unknown_size)
        }

        // The message is laid out as: the current name and code, then the target name with its
        // code when known, the size, a blank line and the notes. The defer hint is added only when
        // the update is not forced.
        val message = StringBuilder().apply {
            append(activity.getString(R.string.r_current_version)).append(versionCurrent)
            append(" (").append(codeCurrent).append(")\n")
            append(activity.getString(R.string.r_update_to)).append(versionNew)
            codeNew?.let { append(" (").append(it).append(")") }
            append(activity.getString(R.string.m_nsize)).append(sizeText)
            append("\n\n").append(notes)
            if (!info.forceUpdate) {
                append(activity.getString(R.string.r_defer_hint))
            }
        }.toString()

        // 取消与「稍后提醒」只上报一次
        val deferredHandled = AtomicBoolean()
        // A forced update gets no negative button, no cancel listener and is not cancelable, so
        // "update now" is the only way to act on it.
        val builder = AlertDialog.Builder(activity)
            .setTitle(
                activity.getString(
                    if (info.forceUpdate) R.string.r_app_required_update else R.string.r_app_update_available,
                ),
            )
            .setMessage(message)
            .setPositiveButton(activity.getString(R.string.r_update_now)) { _, _ ->
                activity.startActivity(
                    Intent(activity, SettingsActivity::class.java)
                        .putExtra(SettingsActivity.EXTRA_AUTO_DOWNLOAD_APP_UPDATE, true),
                )
            }
            .setCancelable(!info.forceUpdate)

        // Both the "remind later" button and back or outside cancel route to reportDeferred, which
        // the shared flag limits to one report per dialog.
        if (!info.forceUpdate) {
            builder.setNegativeButton(activity.getString(R.string.m_remind_later)) { _, _ ->
                reportDeferred(deferredHandled, activity, versionNew, info)
            }
            builder.setOnCancelListener {
                reportDeferred(deferredHandled, activity, versionNew, info)
            }
        }

        // Touch-outside cancelling is set on the shown dialog and matches setCancelable.
        builder.show().setCanceledOnTouchOutside(!info.forceUpdate)
    }

    private fun reportDeferred(
        deferredHandled: AtomicBoolean,
        activity: AppCompatActivity,
        versionNew: String,
        info: AppUpdater.UpdateInfo,
    ) {
        // The first call sets the flag; every later call for the same dialog returns here.
        if (deferredHandled.get()) return
        deferredHandled.set(true)
        Toast.makeText(
            activity,
            activity.getString(R.string.mf_reminder_set_1_s_will_2, versionNew),
            Toast.LENGTH_LONG,
        ).show()
        // The report coroutine is tied to the activity's lifecycleScope and ends with it.
        activity.lifecycleScope.launch {
            AppUpdater.report(activity, info, "deferred", "用户选择稍后更新，保留版本提醒")
        }
    }
}
