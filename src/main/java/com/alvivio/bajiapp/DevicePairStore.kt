/*
 * Persists the most recently paired device's name and address in a private preferences file,
 * always through the application context. Saving overwrites the previous record. Loading treats
 * the address as required, while a missing name falls back to a localized default label. Clearing
 * removes both values.
 */
package com.alvivio.bajiapp

import android.content.Context

/** 记录最近一次配对的设备。 */
object DevicePairStore {

    private const val PREF = "last_device_pair"
    private const val KEY_NAME = "name"
    private const val KEY_ADDRESS = "address"

    data class Record(val name: String, val address: String)

    fun save(context: Context, name: String, address: String) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_NAME, name)
            .putString(KEY_ADDRESS, address)
            .apply()
    }

    fun load(context: Context): Record? {
        val p = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing or blank address means there is no record, whatever name is stored.
        val address = p.getString(KEY_ADDRESS, null)?.takeIf { it.isNotBlank() } ?: return null
        val name = p.getString(KEY_NAME, null)?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.r_last_device)
        return Record(name, address)
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
