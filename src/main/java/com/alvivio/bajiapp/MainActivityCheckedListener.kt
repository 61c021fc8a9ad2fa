package com.alvivio.bajiapp

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

/**
 * Forwards every check change to MainActivity.onToggleChanged, along with the views captured at
 * construction, so the toggle logic stays in the activity.
 */
class MainActivityCheckedListener(
    private val activity: MainActivity,
    private val toggle: Switch,
    private val view: View,
    private val textView1: TextView,
    private val textView2: TextView,
    private val textView3: TextView,
    private val textView4: TextView,
    private val textView5: TextView
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        activity.onToggleChanged(
            toggle,
            view,
            textView1,
            textView2,
            textView3,
            textView4,
            textView5,
            button,
            isChecked
        )
    }

}
