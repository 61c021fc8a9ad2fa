/*
 * Writes the motion sensitivity command. Local state and display change only after a successful
 * write, and a failure shows a toast.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

internal suspend fun MainActivity.motionSensCommand(selected: Int) {
    val ok = ble.writeChar(Protocol.CHAR_DYNAMIC_BINDING, Protocol.speedCommand(Protocol.MOTION_SENS_CMD, selected), false)
    if (ok) { motionSens = selected; renderMotionSens() } else toast(getString(R.string.m_sync_failed))
}
