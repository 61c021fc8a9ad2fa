/*
 * Renders a media item as the decimal string of its id.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

internal object MediaOrderIdFormatter : (Protocol.MediaItem) -> CharSequence {
    override fun invoke(item: Protocol.MediaItem): CharSequence = item.id.toString()
}
