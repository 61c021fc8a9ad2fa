/*
 * Writes the ids' device ids to the media-select characteristic and records them as the current
 * loop only if the write succeeds.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.media.BuiltinMedia

/** Sync an ordered id list to the board as the looping loadout. */
suspend fun MainActivity.syncIds(ids: List<Long>, groupName: String?) {
    val devIds = ids.map(BuiltinMedia::deviceId)
    val ok = ble.writeChar(Protocol.CHAR_MEDIA_SELECT, Protocol.selectVideoSequence(devIds), false)
    val label = loopGroupNameForIds(ids, groupName)
    if (ok) {
        currentLoopIds = ids
        currentLoopGroupName = label
    }
    // Wraps the group label in corner brackets, or shows the custom-loop text when there is no
    // label.
    toast(if (ok) getString(R.string.mf_synced_1_s, label?.let { "\u300c$it\u300d" } ?: getString(R.string.m_custom_loop)) else getString(R.string.m_sync_failed))
}
