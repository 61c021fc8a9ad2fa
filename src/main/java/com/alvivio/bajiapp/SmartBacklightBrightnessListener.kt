/*
 * Seek bar listener for smart-backlight brightness that separates dragging from committing. While
 * the user drags, only the percent label changes. On release, the bar's progress is clamped,
 * turned into a backlight value by toBacklight, and handed to commitSmartBacklight together with
 * the switch, detail view, buttons, texts and hint it was built with.
 */
package com.alvivio.bajiapp

import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

class SmartBacklightBrightnessListener(
    private val label: TextView,
    private val activity: MainActivity,
    private val toBacklight: (Int) -> SmartBacklight,
    private val sw: Switch,
    private val detail: View,
    private val btnStart: TextView,
    private val btnEnd: TextView,
    private val txtInside: TextView,
    private val txtOutside: TextView,
    private val hint: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, value: Int, fromUser: Boolean) {
        // Progress changes made from code leave the label as it is.
        if (fromUser) {
            label.text = activity.getString(R.string.format_percent, value)
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar?) { }

    override fun onStopTrackingTouch(bar: SeekBar?) {
        // Brightness is committed only once the user releases the slider, clamped to 5..100
        val v = (bar?.progress ?: return).coerceIn(SmartBacklight.MIN_BRIGHTNESS, SmartBacklight.MAX_BRIGHTNESS)
        // A null bar returns before this point, so nothing is committed; a progress above
        // MAX_BRIGHTNESS is committed as MAX_BRIGHTNESS.
        commitSmartBacklight(
            activity,
            sw,
            detail,
            btnStart,
            btnEnd,
            txtInside,
            txtOutside,
            hint,
            toBacklight(v)
        )
    }

}
