/*
 * Writes the loop-image seconds command to the device and shows a toast if the write fails.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

internal suspend fun MainActivity.loopImageSecCommand(sec: Int) {
    val ok = ble.writeChar(Protocol.CHAR_DYNAMIC_BINDING, Protocol.speedCommand(Protocol.LOOP_IMAGE_SEC_CMD, sec), false)
    if (!ok) toast(getString(R.string.m_sync_failed))
}
