/*
 * Drives MainActivity's device page under Robolectric against a FakeBadge over the app's BLE link,
 * covering brightness, screen off and wake, the smart backlight window, rotation, the calibration
 * wizard and reboot. Each test gets a new badge from the field initializer and a launched activity
 * from start(). connect() then opens the link directly, while some tests save the pairing and
 * relaunch so the activity's auto-reconnect connects instead. Badge replies come back
 * asynchronously, so every check that depends on the badge goes through until(), which pumps the
 * main looper and polls. A relaunch replaces a but keeps the link, since FreshLink only clears it
 * between tests.
 */
package com.alvivio.bajiapp

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.stubs.FakeBadge
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DevicePageTest {
    /**
     * An explicit MAIN/LAUNCHER intent passed to every launch, so each activity starts as it would
     * from the home screen.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.alvivio.bajiapp", "com.alvivio.bajiapp.MainActivity")
    @get:Rule val link = FreshLink()
    /**
     * JUnit builds a new test instance per method, so each test gets a new badge here, before
     * start() launches the activity.
     */
    private val badge = FakeBadge.install(RuntimeEnvironment.getApplication())
    private lateinit var a: MainActivity

    /**
     * setup() takes the activity through create, start and resume; calling it again makes another
     * activity on the link LinkHolder already holds.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    @Before fun start() { a = launch() }

    /**
     * remoteDevice must find the badge's address, or the !! fails the test. connect must also
     * report success, and runBlocking waits for the whole connect.
     */
    private fun connect() = assertTrue(runBlocking { a.ble.connect(a.ble.remoteDevice(badge.address)!!, badge.name) })

    /**
     * Polls cond after each 20 ms of main-looper time, with a 10 ms real sleep so other threads
     * can move on. 500 rounds give 10 s of looper time before it throws the named timeout.
     */
    private fun until(what: String, cond: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); if (cond()) return; Thread.sleep(10) }
        throw AssertionError("timed out: $what")
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun str(id: Int) = a.getString(id)
    private fun click(id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Takes the latest dialog of any kind, so it only works right after the click that opened an
     * AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Progress set from code reaches the listener with fromUser false, so the listener is called
     * by hand with true and then told the drag ended. seek.progress is read back instead of p, so
     * the SeekBar's own range applies first.
     */
    private fun release(id: Int, p: Int) {
        val seek = a.findViewById<SeekBar>(id)
        val l = shadowOf(seek).onSeekBarChangeListener
        seek.progress = p
        l.onProgressChanged(seek, seek.progress, true)
        l.onStopTrackingTouch(seek)
    }

    private fun pickTime(id: Int, minutes: Int) {
        click(id)
        val d = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Splits minutes of the day into hour and minute; for example, 1350 becomes 22:30.
        d.updateTime(minutes / 60, minutes % 60)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun brightnessDragAndReleaseReachTheBadgeClamped() {
        connect()
        release(R.id.seekBrightness, 60)
        // Waiting for brightnessSending to drop makes the next release start only after this write
        // has finished.
        until("60%") { badge.brightness == 60 && !a.brightnessSending }
        release(R.id.seekBrightness, 2)
        // A release at 2 reaches the badge as 5, the lowest level the page sends.
        until("clamped to 5") { badge.brightness == 5 }
        // The title shows the clamped 5%, not the dragged 2.
        assertEquals(a.getString(R.string.mf_brightness_1_s, "5%"), text(R.id.txtBrightnessTitle))
    }

    @Test
    fun screenOffAndWakeAreConfirmedByTheBadgeOrToastedAsUnconfirmed() {
        connect()
        click(R.id.btnScreenOff)
        confirm()
        // Screen Off becomes disabled only once the badge reports its screen off.
        until("screen off") { !badge.screenOn && !a.findViewById<View>(R.id.btnScreenOff).isEnabled }
        assertEquals(str(R.string.m_device_confirmed_screen_off), ShadowToast.getTextOfLatestToast())
        // A new activity on the live link reads the badge's screen as off and offers Wake.
        a = launch()
        until("wake offered") { a.findViewById<View>(R.id.btnScreenOn).isEnabled }
        // With writes refused, the wake is never confirmed. A toast says so, and Wake stays
        // enabled for a retry.
        badge.refuseWrites = true
        click(R.id.btnScreenOn)
        until("no confirm") { ShadowToast.getTextOfLatestToast() == str(R.string.m_device_didn_t_confirm_wake) }
        assertTrue(a.findViewById<View>(R.id.btnScreenOn).isEnabled)
        badge.refuseWrites = false
        click(R.id.btnScreenOn)
        until("woken") { badge.screenOn && a.findViewById<View>(R.id.btnScreenOff).isEnabled }
    }

    @Test
    fun smartBacklightSendsTheLevelForNowAndSurvivesARestart() {
        connect()
        // Worked window: a start of (now+1380) mod 1440 is one hour ago and an end of now+60 is
        // one hour ahead, so now is inside and the inside level 40 goes out. Moving the window to
        // now+120 through now+180 puts now outside, so 90 goes out.
        val now = SmartBacklight.minutesOfDay()
        // The switch is turned on before any time is picked.
        a.findViewById<Switch>(R.id.switchSmartBacklight).performClick()
        pickTime(R.id.btnBacklightStart, (now + 1380) % 1440)
        pickTime(R.id.btnBacklightEnd, (now + 60) % 1440)
        release(R.id.seekBacklightOutside, 90)
        release(R.id.seekBacklightInside, 40)
        until("inside level") { badge.brightness == 40 }
        pickTime(R.id.btnBacklightStart, (now + 120) % 1440)
        pickTime(R.id.btnBacklightEnd, (now + 180) % 1440)
        until("outside level") { badge.brightness == 90 }
        // A connect (the launch's auto-reconnect) sends the level for now and shows what the badge reads back.
        badge.brightness = 20
        // The badge is set to 20, so a later 90 can only come from the reconnect. The saved
        // pairing is what lets the new activity's auto-reconnect find the badge.
        a.ble.disconnect()
        DevicePairStore.save(a, badge.name, badge.address)
        a = launch()
        until("level after connect") { badge.brightness == 90 && a.findViewById<SeekBar>(R.id.seekBrightness).progress == 90 }
        // The switch state, the start time and the inside level all come back after the relaunch.
        assertTrue(a.findViewById<Switch>(R.id.switchSmartBacklight).isChecked)
        assertEquals(SmartBacklight.text((now + 120) % 1440), text(R.id.btnBacklightStart))
        assertEquals(a.getString(R.string.brightness_in_range, 40), text(R.id.txtBacklightInside))
    }

    @Test
    fun smartBacklightWindowWrapsPastMidnight() {
        // The window from 22:00 to 06:00 wraps past midnight. The start minute counts as inside,
        // the end minute does not, and noon is outside.
        val night = SmartBacklight(enabled = true, startMinutes = 22 * 60, endMinutes = 6 * 60, insideBrightness = 0)
        assertEquals(listOf(true, true, false, false), listOf(22 * 60, 0, 6 * 60, 12 * 60).map(night::isInside))
        // An inside level of 0 is raised to 5 at 23:00.
        assertEquals(5, night.targetBrightness(23 * 60))
        // With start equal to end the window is empty, so not even the start minute is inside.
        assertFalse(night.copy(endMinutes = 22 * 60).isInside(22 * 60))
    }

    @Test
    fun rotationStepsShowAndPersist() {
        // Each step is 0.5°: one right press gives +0.5°, and two left presses then give -0.5°.
        click(R.id.btnRotateRight)
        assertEquals("+0.5°", text(R.id.txtRotationValue))
        click(R.id.btnRotateLeft)
        click(R.id.btnRotateLeft)
        // The relaunch reads the angle back from AppPrefs, so the label, the seek bar and the
        // stored value must all match.
        a = launch()
        assertEquals("-0.5°", text(R.id.txtRotationValue))
        assertEquals(445, a.findViewById<SeekBar>(R.id.seekRotation).progress)
        assertEquals(-0.5f, AppPrefs.installRotation(a))
    }

    @Test
    fun calibrationWizardWalksToSuccessOnTheBadgesStatuses() {
        click(R.id.btnCalibEnter)
        // With no link the wizard still opens, but its state write fails and the page shows
        // not_connected.
        until("failed write shown") { text(R.id.txtCalibState) == str(R.string.not_connected) }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCalibWizardClose).performClick()
        until("closed") { a.calibWizard == null }
        connect()
        click(R.id.btnCalibEnter)
        val d = ShadowDialog.getLatestDialog()
        fun header() = d.findViewById<TextView>(R.id.txtCalibWizardHeader).text.toString()
        // Opening on a live link reads the badge's state (none) and puts the badge into its
        // calibration UI.
        until("state read") { text(R.id.txtCalibState) == str(R.string.calib_state_none) && badge.calibUi }
        d.findViewById<View>(R.id.btnCalibWizardPrimary).performClick()
        until("direction step") { header() == str(R.string.calib_direction_title) }
        d.findViewById<View>(R.id.btnCalibWizardPrimary).performClick()
        // Two primary presses walk from the start through the direction step to success, and the
        // page then shows the full state.
        until("success") { header() == str(R.string.calib_success_title) && text(R.id.txtCalibState) == str(R.string.calib_state_full) }
        assertEquals(str(R.string.m_calib_success), text(R.id.txtCalibNotice))
        assertEquals(100, d.findViewById<ProgressBar>(R.id.progressCalibWizard).progress)
        d.findViewById<View>(R.id.btnCalibWizardReset).performClick()
        // Reset returns the badge to CALIB_STATE_NONE while the wizard stays open. Closing the
        // wizard then takes the badge out of its calibration UI.
        until("reset") { badge.calibState == Protocol.CALIB_STATE_NONE && text(R.id.txtCalibState) == str(R.string.calib_state_none) }
        d.findViewById<View>(R.id.btnCalibWizardClose).performClick()
        until("ui exit") { !badge.calibUi }
    }

    @Test
    fun rebootNeedsALinkThenIsSentAndTheBadgeComesBack() {
        click(R.id.btnRebootDevice)
        confirm()
        // With no link, the confirmed reboot only asks for a connection.
        until("need connect") { text(R.id.txtRebootNotice) == str(R.string.reboot_need_connect) }
        // The saved pairing is what the auto-reconnect uses once the reboot drops the link.
        DevicePairStore.save(a, badge.name, badge.address)
        connect()
        click(R.id.btnRebootDevice)
        confirm()
        // reboots == 1 shows the command went out exactly once.
        until("sent") { text(R.id.txtRebootNotice) == str(R.string.reboot_sent) && badge.reboots == 1 }
        // The badge restarts: the link drops and the auto-reconnect brings it back.
        until("reconnected") { ShadowToast.showedToast(str(R.string.m_device_reconnected)) && badge.connected }
    }
}
