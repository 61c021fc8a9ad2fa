/*
 * Robolectric checks of the BLE connection flows against a FakeBadge, with time advanced on the
 * main looper. The flows are scanning and picking a badge, scanning with nothing advertising after
 * a permission grant, and quick connect from the header pill with its fallback scan. They also
 * cover reconnecting on launch and after link drops, a user disconnect, and the firmware field
 * showing the badge model's refusal. A saved pair record from DevicePairStore drives the launch
 * and pill paths.
 */
package com.alvivio.bajiapp

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvivio.bajiapp.stubs.FakeBadge
import java.time.Duration
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.alvivio.bajiapp", MainActivity::class.java.name)

    @get:Rule val link = FreshLink()

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    /**
     * idleFor moves the looper clock forward, so scan and connect timers fire without real
     * waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun pickerRows() = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.listContainer)
    /** The badge in range and saved as the last device (under [savedName]); the app launched and idled. */
    private fun launchWithSavedBadge(savedName: String = "BAJI-Test"): Pair<FakeBadge, MainActivity> {
        // Saving the badge as the last device lets launch reconnect, and one idle second lets that
        // connect finish.
        val badge = FakeBadge.install(app)
        DevicePairStore.save(app, savedName, badge.address)
        return badge to start().also { idle(1) }
    }
    /**
     * commit writes at once, so the activity reads false when it starts.
     */
    private fun noAutoReconnect() = AppPrefs.prefs(app).edit().putBoolean(AppPrefs.KEY_AUTO_RECONNECT, false).commit()

    @Test
    fun scanListsTheBadgeAndPickingItConnectsWithItsLog() {
        val badge = FakeBadge.install(app)
        val a = start()
        a.btnScan.performClick()
        // Six looper seconds let the scan run and fill the picker.
        idle(6)
        val row = pickerRows().getChildAt(0)
        // A row reads name, address and RSSI, joined here with spaces.
        assertEquals("BAJI-Test C0:FF:EE:00:00:01 -50 dBm", listOf(R.id.rowName, R.id.rowMeta, R.id.rowRssi)
            .joinToString(" ") { row.findViewById<TextView>(it).text })
        row.performClick()
        val log = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.progressLog).text.toString()
        idle(1)
        assertTrue(badge.connected)
        assertTrue(log.contains(a.getString(R.string.mf_connect_1_s, "BAJI-Test")) && log.contains(a.getString(R.string.m_ready_upload_media)))
        assertEquals("BAJI-Test -50 dBm", a.text(R.id.headerConnText) + " " + a.text(R.id.txtDeviceRssi))
        // Picking a badge stores it as the saved pair record.
        assertEquals(DevicePairStore.Record("BAJI-Test", "C0:FF:EE:00:00:01"), DevicePairStore.load(a))
    }

    @Test
    fun scanAfterThePermissionGrantWithNothingAdvertisingShowsTheNoDeviceHint() {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        // The adapter is on but the permissions are denied, so tapping the pill asks for them.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val a = start()
        a.findViewById<View>(R.id.headerConnPill).performClick()
        val ask = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        // A zero-filled result array reports every permission as granted, since PERMISSION_GRANTED
        // is 0.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        // The scan button stays disabled while the scan runs and is enabled again once it ends.
        assertFalse(a.btnScan.isEnabled)
        idle(6)
        assertTrue(ShadowToast.showedToast(a.getString(R.string.m_no_device_found_make_sure)))
        assertTrue(a.btnScan.isEnabled)
        // Finding nothing shows only the toast, no picker dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun pillQuickConnectsToTheSavedBadgeAndScansWhenItIsGone() {
        val badge = FakeBadge.install(app)
        // With auto reconnect off, launch does not connect by itself and the pill starts
        // unconnected.
        noAutoReconnect()
        // This address is not the fake badge's, so quick connect fails and falls back to scanning.
        DevicePairStore.save(app, "Gone", "C0:FF:EE:00:00:09")
        val a = start()
        val pill = a.findViewById<View>(R.id.headerConnPill)
        pill.performClick()
        idle(6)
        assertTrue(ShadowToast.showedToast(a.getString(R.string.m_quick_connect_failed_scanning_instead)))
        // The second idle lets the fallback scan list the single badge.
        idle(6)
        assertEquals(1, pickerRows().childCount)
        ShadowDialog.getLatestDialog().dismiss()

        // The saved record now matches the badge, so the pill connects directly.
        DevicePairStore.save(app, "BAJI-Test", "C0:FF:EE:00:00:01")
        pill.performClick()
        val log = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.progressLog).text.toString()
        idle(1)
        assertTrue(log.contains(a.getString(R.string.mf_quick_connect_1_s, "BAJI-Test")))
        assertTrue(badge.connected)
    }

    @Test
    fun launchReconnectsTheSavedBadgeAndAgainAfterALinkDrop() {
        // Saved as "Old name"; after reconnecting, the record takes the badge's advertised name.
        val (badge, a) = launchWithSavedBadge("Old name")
        assertTrue(badge.connected)
        assertEquals("BAJI-Test", DevicePairStore.load(a)?.name)
        assertTrue(ShadowToast.showedToast(a.getString(R.string.m_device_reconnected)))
        badge.dropLink()
        // A dropped link comes back within one idle second.
        idle(1)
        assertTrue(badge.connected)
        assertEquals("BAJI-Test", a.text(R.id.headerConnText))
        // A drop while a guarded flow runs is reconnected once the flow ends.
        runBlocking { a.runGuarded { badge.dropLink(); idle(3) } }
        idle(1)
        assertTrue(badge.connected)
    }

    @Test
    fun disconnectTakesTheLinkDownAndNothingReconnects() {
        val (badge, a) = launchWithSavedBadge()
        a.findViewById<View>(R.id.btnDisconnect).performClick()
        // Three seconds pass with the badge still down, so a user disconnect is not followed by a
        // reconnect.
        idle(3)
        assertFalse(badge.connected)
        assertEquals(a.getString(R.string.not_connected), a.text(R.id.headerConnText))
        assertTrue(ShadowToast.showedToast(a.getString(R.string.m_disconnected)))
    }

    @Test
    fun firmwareVersionShowsTheRefusalOfTheBadgesModel() {
        val a = launchWithSavedBadge().second
        // The firmware field shows the unsupported-model message with the badge's model name.
        assertEquals(a.getString(R.string.err_unsupported_model, "FAKE-BADGE"), a.text(R.id.tvFirmwareVersion))
    }
}
