/*
 * Sends the reboot command and reports the outcome both in the given notice view, made visible,
 * and as a toast.
 */
package com.alvivio.bajiapp

import android.view.View
import android.widget.TextView
import com.alvivio.bajiapp.ble.Protocol

internal suspend fun MainActivity.rebootControlSend(notice: TextView) {
    val ok = ble.writeChar(Protocol.CHAR_DYNAMIC_BINDING, Protocol.rebootCommand(), false)
    val msg = getString(if (ok) R.string.reboot_sent else R.string.reboot_need_connect)
    notice.text = msg
    notice.visibility = View.VISIBLE
    toast(msg)
}
