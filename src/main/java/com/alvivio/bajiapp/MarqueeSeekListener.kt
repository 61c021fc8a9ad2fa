/*
 * Forwards every SeekBar progress value to a callback, whether or not the user made the change,
 * and ignores touch start and stop.
 */
package com.alvivio.bajiapp

import android.widget.SeekBar

class MarqueeSeekListener(
    private val onChange: (Int) -> Unit,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        onChange(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
