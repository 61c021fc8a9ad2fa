/*
 * Turns seek bar progress into an install rotation by subtracting 450. While the user drags, only
 * the label changes, and the rotation is applied once the touch ends.
 */
package com.alvivio.bajiapp

import android.widget.SeekBar
import android.widget.TextView

class InstallRotationSeekListener(
    private val txt: TextView,
    private val activity: MainActivity,
    private val seek: SeekBar
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) {
        // Example: progress 450 gives 0, and progress 0 gives -450.
        if (fromUser) txt.text = MainActivity.installRotationLabel(p - 450)
    }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {
        MainActivity.applyInstallRotation(
            activity,
            txt,
            seek,
            ((sb?.progress ?: 0) - 450),
            true
        )
    }
}
