/*
 * Exercises the firmware update flow against a FakeUpdateServer that serves one package, and a
 * FakeBadge. It covers the model refusal after auto-connect and on the upgrade button, the
 * disabled manual file path, and JieliFirmwareUpdater's check, download, delivery and report
 * steps. setUp writes the package and its properties file into fw-packages before starting the
 * server on that folder, so every test finds version code 2026020101 on offer. connected()
 * installs the badge, launches MainActivity and connects, and idleUntil pumps the main looper
 * until a condition holds.
 */
package com.alvivio.bajiapp

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.stubs.FakeBadge
import com.alvivio.bajiapp.stubs.FakeUpdateServer
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FirmwareTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packages = File(app.filesDir, "fw-packages").apply { mkdirs() }
    /**
     * 40,000 bytes of the values 0 to 250 repeating, compared byte for byte after delivery.
     */
    private val firmware = ByteArray(40_000) { (it % 251).toByte() }
    private lateinit var server: FakeUpdateServer
    private lateinit var badge: FakeBadge
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name)

    @get:Rule val link = FreshLink()

    @Before
    fun setUp() {
        File(packages, "badge-2.ufw").writeBytes(firmware)
        // These properties describe the package the server offers. The signature is 256 bytes of
        // 7, base64-encoded with NO_WRAP so it stays on one line of the file.
        File(packages, "badge-2.ufw.properties").writeText(
            "product_model=FAKE-BADGE\nhardware_rev=A\nversion_name=1.1.0\nversion_code=2026020101\n" +
                "firmware_signature=${Base64.encodeToString(ByteArray(256) { 7 }, Base64.NO_WRAP)}\n",
        )
        server = FakeUpdateServer.start(packages)
    }

    @After
    fun tearDown() {
        server.stop()
        // Both servers are stopped after every test, so none outlives the test that started it.
        LinkHolder.httpServer.stop()
    }

    private fun connected(): MainActivity {
        badge = FakeBadge.install(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(badge.address)
        assertTrue(runBlocking { activity.ble.connect(device, badge.name) })
        return activity
    }

    /**
     * Fails once 10 s of real time have passed. Each round moves the main looper on by 200 ms and
     * sleeps 10 ms so other threads can run.
     */
    private fun idleUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    /**
     * The text expected whenever an update is refused for the FAKE-BADGE model.
     */
    private fun refusal() = app.getString(R.string.err_unsupported_model, "FAKE-BADGE")

    @Test
    fun reminderAfterConnectingEndsWithTheModelRefusal() {
        // Both BLE permissions are granted so the launch's auto-reconnect to the saved pairing can
        // run.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        DevicePairStore.save(app, "BAJI-Test", FakeBadge.install(app).address)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val logged = app.getString(R.string.mf_auto_check_failed_1_s, refusal())
        // The automatic update check after connecting logs its failure, with the refusal text,
        // under the tag baji.
        idleUntil { ShadowLog.getLogsForTag("baji").any { it.msg == logged } }
        // A further 10 s of looper time shows the check is not repeated: there is still one log
        // line, no dialog, the activity is not busy, and the link is still up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(activity.ble.isConnected)
        assertEquals(1, ShadowLog.getLogsForTag("baji").count { it.msg == logged })
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(activity.busy)
    }

    @Test
    fun upgradeButtonShowsTheModelRefusal() {
        val activity = connected()
        activity.findViewById<View>(R.id.btnFirmwareUpgrade).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(refusal(), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPickedFirmwareFileIsRefusedAsTheStringsSay() {
        val activity = connected()
        // A long click opens a file picker. Its result hands over the package file, which is
        // refused with the release-build message.
        activity.findViewById<View>(R.id.btnFirmwareUpgrade).performLongClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(packages, "badge-2.ufw"))))
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.m_manual_firmware_update_disabled_release), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkDownloadDeliveryAndReportWorkAndAWrongShaIsRefused() {
        val activity = connected()
        // The device reports version code 2026010101, older than the offered 2026020101, so the
        // check finds an update.
        val device = JieliFirmwareUpdater.DeviceInfo("FAKE-BADGE", "A", "1.0.0", 2_026_010_101L, false, null,
            "C0:FF:EE:00:00:01", "BAJI-Test", null, null, null, null, null, 3, "{}")
        val info = runBlocking { JieliFirmwareUpdater.check(app, device) }.copy(signatureAlgorithm = "")
        assertTrue(info.updateAvailable)
        assertEquals("https://ota-host.example/ota/api/ota/download/badge-2.ufw", info.downloadUrl)
        assertEquals(2_026_020_101L, info.versionCode)
        val file = runBlocking { JieliFirmwareUpdater.downloadFirmware(app, info) { _, _ -> } }
        // The sha256 from the check is the lowercase hex SHA-256 of the package bytes, 64
        // characters long.
        assertEquals(MessageDigest.getInstance("SHA-256").digest(firmware).joinToString("") { "%02x".format(it) }, info.sha256)
        var delivered: Result<Unit>? = null
        // deliverFirmware runs in lifecycleScope on the main thread, so it advances only while
        // idleUntil idles the main looper. runCatching keeps a failure as a Result to inspect
        // here.
        activity.lifecycleScope.launch { delivered = runCatching { activity.deliverFirmware(activity.openXfer(""), device, info, file) } }
        idleUntil { delivered != null }
        delivered!!.getOrThrow()
        assertArrayEquals(firmware, badge.firmware)
        assertArrayEquals(JieliFirmwareUpdater.buildDeviceManifest(info), badge.firmwareManifest)
        // A manifest naming another SHA-256 than the file's is refused by the badge.
        delivered = null
        activity.lifecycleScope.launch {
            // Same file, but the manifest claims a hash of 64 zeros. The badge answers with image
            // status 0x0F, whose text becomes the exception message.
            delivered = runCatching { activity.deliverFirmware(activity.openXfer(""), device, info.copy(sha256 = "0".repeat(64)), file) }
        }
        idleUntil { delivered != null }
        assertEquals(Protocol.imageStatusText(activity, 0x0F), delivered!!.exceptionOrNull()?.message)
        runBlocking { JieliFirmwareUpdater.report(app, device, info, "success", "ok") }
        // Exactly one report reaches the server, and it carries status success.
        assertEquals("success", server.reports.single().getString("status"))

        // A download claiming a hash of zeros fails its check, and localizeError maps that error
        // to the mismatch string. The rejected file must not stay in the cache.
        val error = runCatching { runBlocking { JieliFirmwareUpdater.downloadFirmware(app, info.copy(versionCode = 3, sha256 = "0".repeat(64))) { _, _ -> } } }
        assertEquals(app.getString(R.string.err_fw_sha_mismatch), app.localizeError(error.exceptionOrNull()))
        assertFalse(File(app.cacheDir, "firmware_updates/firmware-3.bin").exists())
    }
}
