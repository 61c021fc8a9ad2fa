package com.alvivio.bajiapp

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.ble.Protocol
import kotlinx.coroutines.launch

/**
 * Makes [value] the activity's smart backlight: shows it in the card's views and, when it changed, saves it and,
 * if it is on and the badge is connected, sends the level that applies at this minute. Committing the value
 * already held (a level listener after its lambda, the switch set from here) only redraws.
 */
fun commitSmartBacklight(
    activity: MainActivity,
    sw: Switch,
    detail: View,
    btnStart: TextView,
    btnEnd: TextView,
    txtInside: TextView,
    txtOutside: TextView,
    hint: TextView,
    value: SmartBacklight,
) {
    val changed = value != activity.backlight
    activity.backlight = value
    if (changed) SmartBacklightStore.save(activity, value)
    if (sw.isChecked != value.enabled) sw.isChecked = value.enabled
    detail.visibility = if (value.enabled) View.VISIBLE else View.GONE
    btnStart.text = SmartBacklight.text(value.startMinutes)
    btnEnd.text = SmartBacklight.text(value.endMinutes)
    txtInside.text = activity.getString(R.string.brightness_in_range, value.insideBrightness)
    txtOutside.text = activity.getString(R.string.brightness_outside_range, value.outsideBrightness)
    hint.text = activity.getString(if (value.enabled) R.string.smart_backlight_hint_on else R.string.smart_backlight_hint_off)
    val level = value.targetBrightness(SmartBacklight.minutesOfDay()) ?: return
    if (!changed || !activity.ble.isConnected) return
    activity.lifecycleScope.launch {
        activity.ble.writeChar(Protocol.CHAR_DEVICE_CTRL, Protocol.setBrightness(level), false)
    }
}
