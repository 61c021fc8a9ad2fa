package com.alvivio.bajiapp

import android.app.TimePickerDialog
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.ble.Protocol
import kotlinx.coroutines.launch

/** Joins the device page's views: brightness and screen, smart backlight, install rotation, calibration, reboot. */
internal fun MainActivity.setupDevicePage() {
    val title = findViewById<TextView>(R.id.txtBrightnessTitle)
    findViewById<SeekBar>(R.id.seekBrightness).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
            if (!fromUser) return
            title.text = getString(R.string.mf_brightness_1_s, getString(R.string.format_percent, p))
            // One write in flight at a time while dragging; the release commits the final level.
            if (brightnessSending) return
            brightnessSending = true
            lifecycleScope.launch { sendBrightness(p) }
        }
        override fun onStartTrackingTouch(sb: SeekBar) {}
        override fun onStopTrackingTouch(sb: SeekBar) {
            lifecycleScope.launch { commitBrightness(sb) }
        }
    })
    findViewById<View>(R.id.btnScreenOff).setOnClickListener {
        AlertDialog.Builder(this).setTitle(R.string.screen_off)
            .setPositiveButton(R.string.screen_off) { _, _ -> lifecycleScope.launch { confirmScreenOff() } }
            .setNegativeButton(R.string.cancel, null).show()
    }
    findViewById<View>(R.id.btnScreenOn).setOnClickListener { lifecycleScope.launch { confirmScreenOn() } }
    updateScreenButtons()
    setupSmartBacklight()
    setupInstallRotation()
    findViewById<View>(R.id.btnCalibEnter).setOnClickListener { openCalibrationWizard() }
    findViewById<View>(R.id.btnRebootDevice).setOnClickListener {
        AlertDialog.Builder(this).setTitle(R.string.reboot_confirm_title).setMessage(R.string.reboot_confirm_msg)
            .setPositiveButton(R.string.reboot) { _, _ ->
                lifecycleScope.launch { rebootControlSend(findViewById(R.id.txtRebootNotice)) }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }
}

/**
 * Shows the badge's brightness on the bar and its title, and its screen power on the buttons (0 reads as off).
 * [afterConnect]: an enabled smart backlight first sends its level for this minute.
 */
internal suspend fun MainActivity.loadBrightness(afterConnect: Boolean) {
    val target = backlight.targetBrightness(SmartBacklight.minutesOfDay())
    if (afterConnect && target != null) ble.writeChar(Protocol.CHAR_DEVICE_CTRL, Protocol.setBrightness(target), false)
    val level = ble.readChar(Protocol.CHAR_BRIGHTNESS)?.let(Protocol::parseBrightness) ?: return
    val seek = findViewById<SeekBar>(R.id.seekBrightness)
    seek.progress = level
    findViewById<TextView>(R.id.txtBrightnessTitle).text =
        getString(R.string.mf_brightness_1_s, getString(R.string.format_percent, seek.progress))
    screenOn = level > 0
    updateScreenButtons()
}

/** The smart backlight card: switch, window times and both levels, each change committed at once. */
private fun MainActivity.setupSmartBacklight() {
    val sw = findViewById<Switch>(R.id.switchSmartBacklight)
    val detail = findViewById<View>(R.id.smartBacklightDetail)
    val start = findViewById<TextView>(R.id.btnBacklightStart)
    val end = findViewById<TextView>(R.id.btnBacklightEnd)
    val inside = findViewById<TextView>(R.id.txtBacklightInside)
    val outside = findViewById<TextView>(R.id.txtBacklightOutside)
    val hint = findViewById<TextView>(R.id.txtBacklightHint)
    fun commit(v: SmartBacklight) = commitSmartBacklight(this, sw, detail, start, end, inside, outside, hint, v)
    commit(backlight)
    sw.setOnCheckedChangeListener(SmartBacklightSwitchListener(this, sw, detail, start, end, inside, outside, hint))
    fun pickTime(minutes: Int, apply: (Int) -> SmartBacklight) =
        TimePickerDialog(this, { _, h, m -> commit(apply(h * 60 + m)) }, minutes / 60, minutes % 60, true).show()
    start.setOnClickListener { pickTime(backlight.startMinutes) { backlight.copy(startMinutes = it) } }
    end.setOnClickListener { pickTime(backlight.endMinutes) { backlight.copy(endMinutes = it) } }
    // The level lambda commits the released value; the listener's commit of that backlight only redraws.
    fun level(id: Int, label: TextView, value: Int, apply: (Int) -> Unit) {
        val seek = findViewById<SeekBar>(id)
        seek.progress = value
        seek.setOnSeekBarChangeListener(SmartBacklightBrightnessListener(label, this, { v -> apply(v); backlight },
            sw, detail, start, end, inside, outside, hint))
    }
    level(R.id.seekBacklightInside, inside, backlight.insideBrightness,
        SmartBacklightInsideLambda(this, sw, detail, start, end, inside, outside, hint))
    level(R.id.seekBacklightOutside, outside, backlight.outsideBrightness,
        SmartBacklightOutsideLambda(this, sw, detail, start, end, inside, outside, hint))
}

/** The install rotation: slider, 0.5° steps and reset, saved in AppPrefs for the uploads. */
private fun MainActivity.setupInstallRotation() {
    val txt = findViewById<TextView>(R.id.txtRotationValue)
    val seek = findViewById<SeekBar>(R.id.seekRotation)
    MainActivity.applyInstallRotation(this, txt, seek, AppPrefs.installRotationTenths(this), false)
    seek.setOnSeekBarChangeListener(InstallRotationSeekListener(txt, this, seek))
    for ((id, step) in listOf(R.id.btnRotateLeft to -5, R.id.btnRotateRight to 5, R.id.btnRotateReset to null)) {
        findViewById<View>(id).setOnClickListener {
            val v = if (step == null) 0 else AppPrefs.installRotationTenths(this) + step
            MainActivity.applyInstallRotation(this, txt, seek, v, true)
        }
    }
}
