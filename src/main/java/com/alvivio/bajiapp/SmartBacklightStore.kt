/*
 * Persists a SmartBacklight in a private SharedPreferences file, one key per field, and rebuilds
 * it on load. Any missing key falls back to SmartBacklight's own default, so a first run returns
 * the disabled 19:00 to 06:00 setup, and save writes all five fields in one edit.
 */
package com.alvivio.bajiapp

import android.content.Context

object SmartBacklightStore {
    private const val PREFS = "baji_smart_backlight"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_START = "start"
    private const val KEY_END = "end"
    private const val KEY_INSIDE = "inside"
    private const val KEY_OUTSIDE = "outside"

    fun load(context: Context): SmartBacklight {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val default = SmartBacklight()
        return SmartBacklight(
            enabled = prefs.getBoolean(KEY_ENABLED, default.enabled),
            startMinutes = prefs.getInt(KEY_START, default.startMinutes),
            endMinutes = prefs.getInt(KEY_END, default.endMinutes),
            insideBrightness = prefs.getInt(KEY_INSIDE, default.insideBrightness),
            outsideBrightness = prefs.getInt(KEY_OUTSIDE, default.outsideBrightness),
        )
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background without
     * reporting failure; values are stored as given, unclamped.
     */
    fun save(context: Context, value: SmartBacklight) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, value.enabled)
            .putInt(KEY_START, value.startMinutes)
            .putInt(KEY_END, value.endMinutes)
            .putInt(KEY_INSIDE, value.insideBrightness)
            .putInt(KEY_OUTSIDE, value.outsideBrightness)
            .apply()
    }
}
