/*
 * Turns a media item into its id as text, in the shape of a joinToString transform.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

object MediaIdTransform : (Protocol.MediaItem) -> CharSequence {
    override fun invoke(item: Protocol.MediaItem): CharSequence = item.id.toString()
}
