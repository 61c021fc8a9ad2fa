/*
 * Keeps the marquee playlist as one JSON array string in a private SharedPreferences file, and
 * loads it back as a new mutable list.
 */
package com.alvivio.bajiapp.media

import android.content.Context
import org.json.JSONArray

/** Persists the marquee playlist in SharedPreferences (small JSON array). */
object MarqueeStore {
    private const val PREFS = "baji_marquee"
    private const val KEY = "items"

    fun load(context: Context): MutableList<MarqueeItem> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return mutableListOf()
        return try {
            val array = JSONArray(raw)
            MutableList(array.length()) { MarqueeItem.fromJson(array.getJSONObject(it)) }
        } catch (e: Throwable) {
            mutableListOf()
        }
    }

    fun save(context: Context, items: List<MarqueeItem>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        // apply() writes in the background, but later reads see the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, array.toString()).apply()
    }
}
