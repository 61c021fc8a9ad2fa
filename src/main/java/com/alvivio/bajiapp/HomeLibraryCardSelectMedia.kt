/*
 * Writes the select-media command for one library item over BLE and toasts on failure, using the
 * token to tell whether a later selection has superseded this one.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

import kotlinx.coroutines.CoroutineScope

internal class HomeLibraryCardSelectMedia(
    private val activity: MainActivity,
    private val item: Protocol.MediaItem,
    private val token: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = activity.ble.writeChar(Protocol.CHAR_MEDIA_SELECT, Protocol.selectMedia(item.id), false)
        // Only report a failure for the most recent selection.
        if (activity.isLatestMediaSelectToken(token) && !ok) {
            activity.toast(activity.getString(R.string.m_switch_failed))
        }
    }
}
