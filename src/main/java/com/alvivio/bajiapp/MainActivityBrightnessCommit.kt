/*
 * Writes the seek bar's position as a brightness command and toasts when the write reports
 * failure.
 */
package com.alvivio.bajiapp

import android.widget.SeekBar
import com.alvivio.bajiapp.ble.Protocol

internal suspend fun MainActivity.commitBrightness(sb: SeekBar) {
    val ok = ble.writeChar(Protocol.CHAR_DEVICE_CTRL, Protocol.setBrightness(sb.progress),
        noResponse = true)
    if (!ok) toast(getString(R.string.m_couldn_t_set_brightness))
}
