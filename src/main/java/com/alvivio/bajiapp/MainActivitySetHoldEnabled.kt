package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.media.BuiltinMedia
import kotlinx.coroutines.delay

/**
 * Enable or release static hold mode. When enabling, [id] is mapped to the
 * device's media id via [BuiltinMedia.deviceId]; the hold state is reloaded afterwards.
 */
internal suspend fun MainActivity.setHoldEnabled(on: Boolean, id: Long?, onDone: ((Boolean) -> Unit)? = null) {
    // Enabling requires a non-null id; releasing sends device id 0.
    val did = if (on) BuiltinMedia.deviceId(id!!) else 0L
    val ok = ble.writeChar(Protocol.CHAR_STATIC_HOLD, Protocol.staticHold(on, did), noResponse = true)
    if (!ok) {
        toast(getString(if (on) R.string.static_hold_failed else R.string.static_hold_release_failed))
        // Re-render so the UI shows the unchanged hold state.
        renderStaticHold(); onDone?.invoke(false); return
    }
    staticHoldEnabled = on
    toast(if (on) getString(R.string.static_hold_on_toast, mediaIdLabel(id!!)) else getString(R.string.static_hold_off_toast))
    renderStaticHold()
    onDone?.invoke(true)
    // The hold state is read back 200 ms later, only after a successful write.
    delay(200); loadStaticHold()
}
