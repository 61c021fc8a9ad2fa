package com.alvivio.bajiapp

import com.alvivio.bajiapp.ble.Protocol

internal suspend fun MainActivity.sendBrightness(value: Int) {
    // Write without response; the result is ignored.
    ble.writeChar(Protocol.CHAR_DEVICE_CTRL, Protocol.setBrightness(value), noResponse = true)
    // Cleared after every write, whether or not it succeeded.
    brightnessSending = false
}
