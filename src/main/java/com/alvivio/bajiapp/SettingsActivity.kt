/*
 * Builds the settings screen: it wires a reconnect switch to preferences, a language picker, a
 * media cache size and clear button, version and legal dialogs, and an in-app update flow. The
 * update path runs from checkAppUpdate, through either the update dialog or a direct download,
 * into downloadAndInstall, which installs the APK at once or parks it in pendingInstallApk until
 * onResume finds the install permission granted. txtUpdateStatus and btnCheckAppUpdate are shared
 * by every stage: each stage rewrites the status text and disables the button until its coroutine
 * ends. onCreate must bind the lateinit views before any refresh or update call reads them.
 */
package com.alvivio.bajiapp

import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.alvivio.bajiapp.media.MediaCache

import java.io.File

import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {
    private lateinit var txtCacheSize: TextView
    /**
     * Every update stage writes its latest state here, so the text always shows whichever stage
     * wrote last; onResume reads it too, which is safe only because onCreate assigns it first.
     */
    internal lateinit var txtUpdateStatus: TextView
    private lateinit var txtLanguageValue: TextView
    /**
     * Disabled while a check or download coroutine runs and re-enabled in that coroutine's finally
     * block, so a failure cannot leave it stuck off.
     */
    private lateinit var btnCheckAppUpdate: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupSystemBars()
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        val switchAutoReconnect = findViewById<Switch>(R.id.switchAutoReconnect)
        // The stored value is applied before the listener is attached, so this initial assignment
        // does not write the preference back.
        switchAutoReconnect.isChecked = AppPrefs.autoReconnect(this)
        switchAutoReconnect.setOnCheckedChangeListener { _, isChecked ->
            AppPrefs.prefs(this).edit().putBoolean(AppPrefs.KEY_AUTO_RECONNECT, isChecked).apply()
        }

        // Language — reflect the active locale and let the user pick another one.
        txtLanguageValue = findViewById(R.id.txtLanguageValue)
        // Must run after txtLanguageValue is assigned above, since it writes to that view.
        refreshLanguage()
        findViewById<View>(R.id.btnLanguage).setOnClickListener { showLanguageDialog() }

        txtCacheSize = findViewById(R.id.txtCacheSize)
        findViewById<View>(R.id.btnClearCache).setOnClickListener {
            // The clear runs before refreshCache, so the label shows the total measured after
            // deletion.
            MediaCache.clearAll(this)
            refreshCache()
            toast(getString(R.string.m_media_cache_cleared))
        }

        findViewById<TextView>(R.id.txtVersion).text = appVersion()
        txtUpdateStatus = findViewById(R.id.txtUpdateStatus)
        btnCheckAppUpdate = findViewById(R.id.btnCheckAppUpdate)
        btnCheckAppUpdate.setOnClickListener { checkAppUpdate() }
        findViewById<View>(R.id.btnPrivacy).setOnClickListener {
            showLegal(getString(R.string.privacy_policy), LegalText.privacy(this))
        }
        findViewById<View>(R.id.btnTerms).setOnClickListener {
            showLegal(getString(R.string.terms_of_use), LegalText.terms(this))
        }
        findViewById<View>(R.id.btnLicenses).setOnClickListener {
            showLegal(getString(R.string.open_source_licenses), LegalText.licenses(this))
        }
        if (intent.getBooleanExtra(EXTRA_AUTO_DOWNLOAD_APP_UPDATE, false)) {
            // Removing the extra means later reads of this Intent object no longer see it, so the
            // automatic download is requested once per intent.
            intent.removeExtra(EXTRA_AUTO_DOWNLOAD_APP_UPDATE)
            // Posting defers the check until onCreate has returned and the view hierarchy is
            // attached, so the dialogs it may open have a shown window.
            window.decorView.post { checkAppUpdate(autoDownload = true) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume so the size is current after returning from other screens.
        refreshCache()
        // A downloaded APK may be waiting for the install permission; once it has been
        // granted, the install flow completes here.
        val install = pendingInstallApk
        // All three checks are needed: an APK must be pending, the file must still exist on disk,
        // and installing must now be allowed; otherwise the pending file is kept for a later
        // resume.
        if (install != null && install.exists() && AppUpdater.canInstallPackages(this)) {
            // Cleared before launching the installer so the next resume does not open it a second
            // time.
            pendingInstallApk = null
            txtUpdateStatus.text = getString(R.string.m_installer_opened)
            AppUpdater.installApk(this, install)
        }
    }

    /**
     * Set by downloadAndInstall when the install permission is missing; it is a plain field and is
     * not written to the saved instance state.
     */
    private var pendingInstallApk: File? = null

    private fun refreshLanguage() {
        txtLanguageValue.text = LanguageManager.displayName(this, LanguageManager.current())
    }

    private fun showLanguageDialog() {
        val options = LanguageManager.OPTIONS
        val labels = options.map { LanguageManager.displayName(this, it) }.toTypedArray()
        // indexOf returns -1 when the current language is not in OPTIONS, and coercing to 0
        // preselects the first entry instead of nothing.
        val checked = options.indexOf(LanguageManager.current()).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.language)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                dialog.dismiss()
                val picked = options[which]
                // LanguageManager.apply runs only for a different choice; picking the active
                // language just refreshes the label.
                if (picked != LanguageManager.current()) LanguageManager.apply(picked) else refreshLanguage()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun refreshCache() {
        val bytes = MediaCache.totalBytes(this)
        // A zero or negative total shows the fixed "0 KB" text instead of going through the
        // formatter.
        txtCacheSize.text = if (bytes <= 0L) "0 KB" else Formatter.formatShortFileSize(this, bytes)
    }

    private fun appVersion(): String {
        return try {
            val info = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from API 28; older devices read the deprecated int
            // versionCode. Name "2.3" with code 45 gives "2.3 (45)", and any exception falls back
            // to "1.0 (1)".
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            "${info.versionName} ($code)"
        } catch (_: Exception) {
            "1.0 (1)"
        }
    }

    private fun showLegal(title: String, body: String) {
        val text = TextView(this).apply {
            text = body
            setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.fg))
            textSize = 14f
            // 16 dp converted to pixels; at density 2.0 this is 32 px on each side.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            setLineSpacing(0f, 1.3f)
        }
        // Wrapping the text in a ScrollView lets long legal text scroll inside the dialog.
        val scroll = ScrollView(this).apply { addView(text) }
        AlertDialog.Builder(this).setTitle(title).setView(scroll).setPositiveButton(getString(R.string.done), null).show()
    }

    private fun checkAppUpdate(autoDownload: Boolean = false) {
        // lifecycleScope cancels this coroutine when the activity is destroyed, so no view is
        // touched afterwards.
        lifecycleScope.launch {
            btnCheckAppUpdate.isEnabled = false
            txtUpdateStatus.text = getString(R.string.m_checking_updates)
            try {
                val info = AppUpdater.check(this@SettingsActivity)
                if (!info.updateAvailable) {
                    txtUpdateStatus.text = getString(R.string.m_re_latest_version)
                    AppUpdater.report(this@SettingsActivity, info, "skipped", getString(R.string.m_re_latest_version))
                    toast(getString(R.string.m_re_latest_version))
                } else {
                    val versionName = info.versionName ?: getString(R.string.m_new)
                    // A null code yields an empty suffix; code 42 yields "(42)" for the status
                    // string.
                    val versionCode = info.versionCode?.let { "($it)" }.orEmpty()
                    txtUpdateStatus.text = getString(R.string.mf_update_available_1_s_2, versionName, versionCode)
                    AppUpdater.report(this@SettingsActivity, info, "checked", getString(R.string.m_update_available))
                    // The auto-download path from the launch extra skips the confirmation dialog.
                    if (autoDownload) {
                        downloadAndInstall(info)
                    } else {
                        showAppUpdateDialog(info)
                    }
                }
            } catch (error: Exception) {
                // Any exception from the check lands here; the status, report and toast all use
                // the shortened message.
                val msg = friendlyUpdateError(error)
                txtUpdateStatus.text = getString(R.string.mf_check_failed_1_s_3, msg)
                AppUpdater.report(this@SettingsActivity, null, "failed", getString(R.string.mf_check_failed_1_s_3, msg))
                toast(getString(R.string.m_couldn_t_check_updates))
            } finally {
                btnCheckAppUpdate.isEnabled = true
            }
        }
    }

    private fun showAppUpdateDialog(info: AppUpdater.UpdateInfo) {
        // Null or blank notes are replaced by the "no release notes" text.
        val notes = info.releaseNotes?.takeIf { it.isNotBlank() } ?: getString(R.string.m_no_release_notes_provided)
        val size = if (info.fileSize > 0L) Formatter.formatShortFileSize(this, info.fileSize) else getString(R.string.m_unknown_size)
        // A missing version code is shown as "-" and a missing name as the "new" text.
        val message = getString(R.string.mf_version_1_s_2_s, info.versionName ?: getString(R.string.m_new), info.versionCode ?: "-", size, notes)

        val builder = AlertDialog.Builder(this)
            .setTitle(getString(if (info.forceUpdate) R.string.m_required_update else R.string.m_update_available))
            .setMessage(message)
            .setPositiveButton(getString(R.string.m_download_now), null)
        // Only optional updates get a "remind later" button and a cancel handler; both paths
        // report the deferral.
        if (!info.forceUpdate) {
            builder.setNegativeButton(getString(R.string.m_remind_later)) { _, _ ->
                reportAppUpdateDeferred(info)
            }
            builder.setOnCancelListener { reportAppUpdateDeferred(info) }
        }
        val dialog = builder.create()
        // The positive click is handled here, after the dialog is shown, replacing the builder's
        // null listener: it dismisses the dialog and then starts the download.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                dialog.dismiss()
                downloadAndInstall(info)
            }
        }
        // For a forced update, back and outside taps cannot close the dialog, so downloading is
        // the only way out.
        dialog.setCancelable(!info.forceUpdate)
        dialog.show()
    }

    private fun reportAppUpdateDeferred(info: AppUpdater.UpdateInfo) {
        val versionName = info.versionName ?: getString(R.string.m_new)
        // The status and toast are updated at once; only the report runs in a coroutine, as every
        // other report call here does.
        txtUpdateStatus.text = getString(R.string.mf_1_s_deferred_ll_be, versionName)
        toast(getString(R.string.mf_reminder_set_1_s_will_2, versionName))
        lifecycleScope.launch {
            AppUpdater.report(
                this@SettingsActivity,
                info,
                "deferred",
                getString(R.string.m_user_chose_update_later_version)
            )
        }
    }

    private fun downloadAndInstall(info: AppUpdater.UpdateInfo) {
        lifecycleScope.launch {
            btnCheckAppUpdate.isEnabled = false
            val progressDialog = createDownloadDialog()
            progressDialog.show()
            // These views exist only because createDownloadDialog gives them these ids; the
            // lookups are nullable and the updates below use safe calls.
            val progressBar = progressDialog.findViewById<ProgressBar>(R.id.progressBarAppUpdate)
            val progressText = progressDialog.findViewById<TextView>(R.id.txtAppUpdateProgress)
            try {
                txtUpdateStatus.text = getString(R.string.m_downloading_apk)
                AppUpdater.report(this@SettingsActivity, info, "downloading", getString(R.string.m_starting_apk_download))
                val file = AppUpdater.downloadApk(this@SettingsActivity, info) { downloaded, total ->
                    runOnUiThread {
                        // Multiplying before dividing keeps integer precision: 5,242,880 of
                        // 10,485,760 bytes gives 50. An unknown total of 0 or less shows 0%.
                        val percent = if (total > 0) ((downloaded * 100) / total).toInt().coerceIn(0, 100) else 0
                        val sizeText = Formatter.formatShortFileSize(this@SettingsActivity, downloaded)
                        val totalText = if (total > 0) Formatter.formatShortFileSize(this@SettingsActivity, total) else getString(R.string.m_unknown_size)
                        txtUpdateStatus.text = if (total > 0) {
                            getString(R.string.mf_downloading_1_s_2_s, sizeText, totalText)
                        } else {
                            getString(R.string.mf_downloading_1_s, sizeText)
                        }
                        progressBar?.progress = percent
                        progressText?.text = if (total > 0) "$percent% · $sizeText / $totalText" else sizeText
                    }
                }
                AppUpdater.report(this@SettingsActivity, info, "downloaded", getString(R.string.m_apk_download_complete))
                progressDialog.dismiss()
                // Install right away when allowed; otherwise keep the APK pending so that
                // onResume can finish the install once the permission is granted.
                pendingInstallApk = file
                txtUpdateStatus.text = getString(R.string.m_apk_downloaded_ready_install)
                // When permission is already granted the pending file is cleared and the installer
                // starts now; otherwise the user is told it will open automatically after they
                // allow it.
                if (AppUpdater.ensureInstallPermission(this@SettingsActivity)) {
                    pendingInstallApk = null
                    txtUpdateStatus.text = getString(R.string.m_installer_opened)
                    AppUpdater.installApk(this@SettingsActivity, file)
                } else {
                    txtUpdateStatus.text = getString(R.string.m_allow_app_install_unknown_apps)
                    toast(getString(R.string.m_installer_opens_automatically_once_allow))
                }
            } catch (error: Exception) {
                // The progress dialog cannot be cancelled by the user, so it must be dismissed
                // here on failure.
                progressDialog.dismiss()
                val msg = friendlyUpdateError(error)
                txtUpdateStatus.text = getString(R.string.mf_download_failed_1_s, msg)
                AppUpdater.report(this@SettingsActivity, info, "failed", getString(R.string.mf_download_failed_1_s, msg))
                toast(getString(R.string.m_app_update_download_failed))
            } finally {
                btnCheckAppUpdate.isEnabled = true
            }
        }
    }

    private fun createDownloadDialog(): AlertDialog {
        val padding = (18 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(this@SettingsActivity).apply {
                // These ids are what downloadAndInstall uses to find the text and progress bar
                // after the dialog is shown.
                id = R.id.txtAppUpdateProgress
                text = getString(R.string.m_downloading)
                setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.fg))
                textSize = 14f
            })
            addView(ProgressBar(this@SettingsActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                id = R.id.progressBarAppUpdate
                // The maximum of 100 matches the percent computed in the download callback.
                max = 100
                progress = 0
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = (12 * resources.displayMetrics.density).toInt() }
            })
        }
        // Not cancelable, so only downloadAndInstall's own dismiss calls close it.
        return AlertDialog.Builder(this)
            .setTitle(getString(R.string.m_download_update))
            .setView(container)
            .setCancelable(false)
            .create()
    }

    private fun friendlyUpdateError(error: Exception): String {
        val raw = error.message.orEmpty()
        // The first matching pattern wins, so a message containing both "timed out" and "failed to
        // connect" gets the timeout text.
        return when {
            raw.contains("Binding socket to network", ignoreCase = true) -> getString(R.string.m_turn_off_vpn_try_again)
            raw.contains("timed out", ignoreCase = true) -> getString(R.string.m_timed_out_connecting_ota_server)
            raw.contains("failed to connect", ignoreCase = true) -> getString(R.string.m_couldn_t_reach_ota_server)
            raw.contains("ECONNREFUSED", ignoreCase = true) -> getString(R.string.m_ota_service_isn_t_running)
            // A null or blank message gives the generic network error.
            raw.isBlank() -> getString(R.string.m_network_error)
            else -> localizeError(error).take(36)
        }
    }

    private fun setupSystemBars() {
        // Both bars take the screen background colour, and clearing systemUiVisibility to 0 drops
        // any earlier system UI flags.
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg)
        window.decorView.systemUiVisibility = 0
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        // Read and then removed in onCreate to trigger the automatic update download.
        const val EXTRA_AUTO_DOWNLOAD_APP_UPDATE = "com.alvivio.bajiapp.EXTRA_AUTO_DOWNLOAD_APP_UPDATE"
    }
}
