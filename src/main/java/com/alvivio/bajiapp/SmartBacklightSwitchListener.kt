/*
 * Check-change listener for the smart backlight switch. It passes the switch, its detail views,
 * the button that changed and its new state to MainActivity.onToggleChanged.
 */
package com.alvivio.bajiapp

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

/**
 * Forwards every check change to MainActivity.onToggleChanged, along with the views captured at
 * construction, so the toggle logic stays in the activity.
 */
class SmartBacklightSwitchListener(
    private val activity: MainActivity,
    private val sw: Switch,
    private val detail: View,
    private val btnStart: TextView,
    private val btnEnd: TextView,
    private val txtInside: TextView,
    private val txtOutside: TextView,
    private val hint: TextView
) : CompoundButton.OnCheckedChangeListener {
    /**
     * The button that fired is passed alongside sw, so onToggleChanged receives both even when
     * they are the same view.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        activity.onToggleChanged(
            sw,
            detail,
            btnStart,
            btnEnd,
            txtInside,
            txtOutside,
            hint,
            button,
            isChecked
        )
    }

}
