/*
 * Models a daily window in minutes since midnight and picks a brightness by whether a given minute
 * falls in it; targetBrightness builds on isInside, and companion helpers turn a Calendar into
 * minutes and minutes back into text.
 */
package com.alvivio.bajiapp

import java.util.Calendar

data class SmartBacklight(
    val enabled: Boolean = false,
    val startMinutes: Int = 19 * 60,
    val endMinutes: Int = 6 * 60,
    val insideBrightness: Int = 30,
    val outsideBrightness: Int = 100,
) {
    /**
     * Start is inclusive and end exclusive, and equal bounds mean an empty window; with the
     * defaults 1140 to 360, minute 359 is inside while 360 is not.
     */
    fun isInside(minutesOfDay: Int): Boolean {
        if (startMinutes == endMinutes) return false

        return if (startMinutes < endMinutes) {
            minutesOfDay in startMinutes until endMinutes
        } else {
            // The window wraps past midnight.
            minutesOfDay >= startMinutes || minutesOfDay < endMinutes
        }
    }

    fun targetBrightness(minutesOfDay: Int): Int? {
        // Returns null when disabled; otherwise the chosen level is clamped to 5..100, so a stored
        // 0 yields 5.
        if (!enabled) return null
        return (if (isInside(minutesOfDay)) insideBrightness else outsideBrightness)
            .coerceIn(MIN_BRIGHTNESS, MAX_BRIGHTNESS)
    }

    companion object {
        const val MIN_BRIGHTNESS = 5
        const val MAX_BRIGHTNESS = 100
        const val BRIGHTNESS_STEP = 5

        fun minutesOfDay(calendar: Calendar = Calendar.getInstance()): Int {
            return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        }

        fun text(minutes: Int): String {
            return "%02d:%02d".format(minutes / 60, minutes % 60)
        }
    }
}
