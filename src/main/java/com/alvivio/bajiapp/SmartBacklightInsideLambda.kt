/*
 * Integer callback that commits a copy of the activity's current backlight with only
 * insideBrightness replaced. It passes the same switch, detail view, buttons, texts and hint to
 * commitSmartBacklight.
 */
package com.alvivio.bajiapp

import android.view.View
import android.widget.Switch
import android.widget.TextView

class SmartBacklightInsideLambda(
    private val activity: MainActivity,
    private val sw: Switch,
    private val detail: View,
    private val btnStart: TextView,
    private val btnEnd: TextView,
    private val txtInside: TextView,
    private val txtOutside: TextView,
    private val hint: TextView
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // The value is not clamped here, unlike in the seek bar listener; the other fields come
        // from activity.backlight as it is at call time.
        commitSmartBacklight(
            activity,
            sw,
            detail,
            btnStart,
            btnEnd,
            txtInside,
            txtOutside,
            hint,
            activity.backlight.copy(insideBrightness = value)
        )
    }

}
