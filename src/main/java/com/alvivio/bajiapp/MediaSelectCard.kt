/*
 * Writes a media-select command for a built-in item's device id.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.media.BuiltinMedia

internal suspend fun MainActivity.mediaSelectCard(item: BuiltinMedia.Item, token: Int) {
    val ok = ble.writeChar(Protocol.CHAR_MEDIA_SELECT, Protocol.selectMedia(BuiltinMedia.deviceId(item.id)), false)
    // Skips the toast when isLatestMediaSelectToken rejects this token after the write.
    if (!isLatestMediaSelectToken(token)) return
    if (!ok) toast(getString(R.string.m_switch_failed))
}
