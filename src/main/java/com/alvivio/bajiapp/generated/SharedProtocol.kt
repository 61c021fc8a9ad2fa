/*
 * Gathers fixed protocol identifiers: UUIDs parsed from strings by one private helper, plus
 * one-byte command codes and integer constants grouped in nested objects. Nothing changes after
 * initialization, and each object builds its values on first access, so no call order applies.
 */
package com.alvivio.bajiapp.generated

import java.util.UUID

object SharedProtocol {

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string, and these vals run
     * during object initialization, so one bad literal makes the first access to the object fail.
     */
    private fun uuid(s: String): UUID = UUID.fromString(s)

    val SERVICE = uuid("0000FF01-0000-1000-8000-00805F9B34FB")
    val CCCD = uuid("00002902-0000-1000-8000-00805F9B34FB")

    /**
     * Char is its own object, so its UUIDs are parsed on first use of Char, not when SERVICE or
     * CCCD is read.
     */
    object Char {
        val SSID = uuid("0000FF02-0000-1000-8000-00805F9B34FB")
        val PASSWORD = uuid("0000FF03-0000-1000-8000-00805F9B34FB")
        val COMMAND = uuid("0000FF04-0000-1000-8000-00805F9B34FB")
        val STATUS = uuid("0000FF05-0000-1000-8000-00805F9B34FB")
        val DEVICE_INFO = uuid("0000FF06-0000-1000-8000-00805F9B34FB")
        val IMAGE_CONTROL = uuid("0000FF10-0000-1000-8000-00805F9B34FB")
        val IMAGE_DATA = uuid("0000FF11-0000-1000-8000-00805F9B34FB")
        val IMAGE_STATUS = uuid("0000FF12-0000-1000-8000-00805F9B34FB")
        val MEDIA_LIST = uuid("0000FF13-0000-1000-8000-00805F9B34FB")
        val MEDIA_SELECT = uuid("0000FF14-0000-1000-8000-00805F9B34FB")
        val MEDIA_DELETE = uuid("0000FF15-0000-1000-8000-00805F9B34FB")
        val DEVICE_CTRL = uuid("0000FF17-0000-1000-8000-00805F9B34FB")
        val BRIGHTNESS = uuid("0000FF18-0000-1000-8000-00805F9B34FB")
        val DYNAMIC_BINDING = uuid("0000FF19-0000-1000-8000-00805F9B34FB")
        val STATIC_HOLD = uuid("0000FF1A-0000-1000-8000-00805F9B34FB")
    }

    /**
     * These are const vals, which are inlined into callers at compile time, so changing one
     * requires recompiling every user.
     */
    object Cmd {
        const val CONNECT: Byte = 0x01
        const val RESET: Byte = 0x02
        const val DISCONNECT: Byte = 0x03
        const val UPLOAD_AP_START: Byte = 0x07
        const val UPLOAD_AP_STOP: Byte = 0x08
        const val UPLOAD_KEEPALIVE: Byte = 0x09
        const val CONNECT_TEMP: Byte = 0x06
        const val CLOSE_BLE: Byte = 0x05
    }

    object ImgCmd {
        const val BEGIN: Byte = 0x01
        const val FINISH: Byte = 0x02
        const val DELETE: Byte = 0x03
        const val IMAGE_URL: Byte = 0x21
        const val VIDEO_URL: Byte = 0x20
        const val FIRMWARE_URL: Byte = 0x22
    }

    object DevCmd {
        const val BRIGHTNESS: Byte = 0x01
        const val SCREEN_OFF: Byte = 0x02
        const val SCREEN_ON: Byte = 0x03
    }

    /**
     * Byte values repeat across Cmd, ImgCmd, DevCmd and DynCmd (0x01 appears in all four), so a
     * code byte alone does not identify its group.
     */
    object DynCmd {
        const val SET: Byte = 0x01
        const val CLEAR: Byte = 0x02
        const val REPLACE_ALL: Byte = 0x03
        const val TRIGGER_TEST: Byte = 0x04
    }

    object Const {
        const val IMG_FORMAT_JPEG = 1
        const val BL_MIN_PCT = 5
        const val DYNAMIC_ACTION_COUNT = 4
        /**
         * Kept as Int because 0xA5 is 165, above Byte's maximum of 127; toByte() would give -91
         * with the same low eight bits.
         */
        const val MEDIA_SELECT_SEQUENCE_MAGIC = 0xA5
        const val HOLD_PROTOCOL_VERSION = 1
    }
}
