/*
 * Robolectric checks of the app update flow against a FakeUpdateServer serving the ota-packages
 * folder. setUp writes a 100000-byte APK and a properties file for version 2.0. The server's
 * reports record each status, and waitFor pumps the main looper until a condition holds. The three
 * cases are: a check, download and installer path gated by the unknown-sources permission; a
 * changed package failing its hash, followed by a same-version check; and the launch reminder
 * leading to an automatic download in settings.
 */
package com.alvivio.bajiapp

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alvivio.bajiapp.stubs.FakeUpdateServer
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The properties file next to the APK supplies the version name, version code and release
     * notes.
     */
    private val packages = File(app.filesDir, "ota-packages").apply { mkdirs() }
    private val apk = File(packages, "baji-2.apk")
    private lateinit var server: FakeUpdateServer

    @Before
    fun setUp() {
        // Patterned bytes, each i * 31 cut to a byte, so that a later rewrite with zeros changes
        // both the content and its hash.
        apk.writeBytes(ByteArray(100_000) { (it * 31).toByte() })
        File(packages, "baji-2.apk.properties").writeText("version_name=2.0\nversion_code=2\nrelease_notes=Faster uploads\n")
        server = FakeUpdateServer.start(packages)
    }

    @After
    fun tearDown() = server.stop()

    private fun waitFor(what: () -> Boolean) {
        // Polls for up to 10 s, idling the main looper between checks so that posted work runs;
        // the assert fails once the deadline passes.
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Snapshots each report's status, in the order received, while holding the lock on reports.
     */
    private fun statuses() = synchronized(server.reports) { server.reports.map { it.getString("status") } }

    /**
     * Null unless the latest dialog is an AlertDialog that is still showing.
     */
    private fun dialogShowing() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    @Test
    fun checkShowsTheVersionDownloadsAndOpensTheInstallerAfterThePermission() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<TextView>(R.id.btnCheckAppUpdate).performClick()
        waitFor { dialogShowing() != null }
        val dialog = dialogShowing()!!
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message must carry both the version name and the release notes from the properties
        // file.
        assertTrue(message.contains("2.0") && message.contains("Faster uploads"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for both the downloaded report and the activity start that follows it.
        waitFor { "downloaded" in statuses() && shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(listOf("checked", "downloading", "downloaded"), statuses())
        val saved = File(app.cacheDir, "app_updates/baji-2.apk")
        // The saved copy must equal the served APK, compared by SHA-256.
        assertTrue(MessageDigest.isEqual(sha(apk.readBytes()), sha(saved.readBytes())))
        // Without install permission, the first screen started is the unknown-sources settings
        // page.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        // Granting the permission and then pausing and resuming lets the activity go on to start
        // the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a FileProvider content URI for the cached APK.
        assertEquals("content://com.alvivio.bajiapp.fileprovider/app_updates/baji-2.apk", install.data.toString())
    }

    @Test
    fun aChangedPackageFailsTheShaCheckAndTheSameVersionIsLatest() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.btnCheckAppUpdate).performClick()
        waitFor { dialogShowing() != null }
        // The APK changes after the check has shown its dialog, so the download no longer matches
        // the checked package.
        apk.writeBytes(ByteArray(100_000))
        dialogShowing()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { "failed" in statuses() }
        val shown = activity.findViewById<TextView>(R.id.txtUpdateStatus).text.toString()
        // The failure status is the download-failed template holding the first 36 characters of
        // the hash-mismatch message.
        assertEquals(activity.getString(R.string.mf_download_failed_1_s, activity.getString(R.string.err_apk_sha_mismatch).take(36)), shown)
        // A failed download leaves nothing in app_updates.
        assertTrue(File(app.cacheDir, "app_updates").listFiles().orEmpty().isEmpty())

        // Version 1.0, code 1, so the next check reports skipped and shows the latest-version
        // text.
        File(packages, "baji-2.apk.properties").writeText("version_name=1.0\nversion_code=1\n")
        activity.findViewById<TextView>(R.id.btnCheckAppUpdate).performClick()
        waitFor { "skipped" in statuses() }
        assertEquals(activity.getString(R.string.m_re_latest_version), activity.findViewById<TextView>(R.id.txtUpdateStatus).text)
    }

    @Test
    fun launchShowsTheReminderOnceAndUpdateNowDownloadsInSettings() {
        // The session is per process: an earlier launch in this JVM has already completed its check.
        listOf("running", "completed").forEach { name ->
            OtaReminderSession::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(OtaReminderSession, false)
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        // The reminder appears on launch without any click.
        waitFor { dialogShowing() != null }
        val reminder = dialogShowing()!!
        // Taps Update now, then pauses and resumes to see whether the reminder comes back.
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // One AlertDialog shown in total means the reminder appeared only once.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AlertDialog })

        val settings = shadowOf(controller.get()).nextStartedActivity
        // Update now starts Settings with the auto-download extra set to true.
        assertTrue(settings.getBooleanExtra(SettingsActivity.EXTRA_AUTO_DOWNLOAD_APP_UPDATE, false))
        // Starting Settings from that intent runs the check and download without a tap.
        Robolectric.buildActivity(SettingsActivity::class.java, settings).setup()
        waitFor { "downloaded" in statuses() }
        // Two checked reports: one from the launch reminder and one from Settings before its
        // download.
        assertEquals(listOf("checked", "checked", "downloading", "downloaded"), statuses())
    }

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
}
