/*
 * Mutable state shared by the page functions. The BLE loads replace its fields, and the render
 * functions redraw from them.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol
import kotlinx.coroutines.Job

/** What the media, motion and loop pages show: the badge's list and bindings, the hold pick, tabs and drafts. */
class PagesState {
    var media: List<Protocol.MediaItem> = emptyList()
    /**
     * One entry per action, where 0 means unbound; sendAction compares against 0 to check a set or
     * clear.
     */
    var bindings: List<Long> = List(Protocol.DYNAMIC_ACTION_COUNT) { 0L }
    var holdId: Long? = null
    var holdSupported = true
    /**
     * Five loop slots in order, where null means empty.
     */
    val slots = arrayOfNulls<Long>(5)
    /** Selected tab (0 built-in, 1 photos, 2 videos) of the home, motion and loop grids. */
    val tabs = IntArray(3)
    /** What a tap in the motion page's media grid fills: an action 0..3 or [HOLD_TARGET]. */
    var target = 0
    var selectMode = false
    val selected = linkedSetOf<Long>()
    var previewJob: Job? = null
    var loading = false

    companion object {
        const val HOLD_TARGET = 4
    }
}
