/*
 * Stores UI preferences in one private SharedPreferences file and reads them back with defaults.
 * The install rotation is held as an Int in tenths of a degree. It is clamped to MediaUtil's range
 * on every read and write, and the Float getter divides it by ten. Reading the tenths value first
 * migrates a legacy whole-degree value when only that key exists.
 */
package com.alvivio.bajiapp

import android.content.Context
import android.content.SharedPreferences
import com.alvivio.bajiapp.media.MediaUtil

/** 界面偏好：SharedPreferences 键名与读写。 */
object AppPrefs {
    private const val NAME = "ui_settings"
    /** 断开后是否自动回连设备（默认开启）。 */
    const val KEY_AUTO_RECONNECT = "auto_reconnect"
    /**
     * 安装倾斜角度（°）：正值/负值对应两个相反方向，范围 ±45°，以 0.1° 为步进。
     * 旧的整数度字段在首次读取时迁移为 0.1° 字段。
     */
    const val KEY_INSTALL_ROTATION = "install_rotation_deg"
    const val KEY_INSTALL_ROTATION_TENTHS = "install_rotation_tenth_deg"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Defaults to true when the key was never written.
     */
    fun autoReconnect(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_RECONNECT, true)

    fun installRotationTenths(context: Context): Int {
        val p = prefs(context)
        // Migration runs only when the tenths key is absent and the legacy key is present. For
        // example, a stored 3 becomes 30, is clamped, is saved asynchronously with apply and is
        // returned. Later reads find the new key and skip this branch. The legacy key is left in
        // place.
        if (!p.contains(KEY_INSTALL_ROTATION_TENTHS) && p.contains(KEY_INSTALL_ROTATION)) {
            val migrated = p.getInt(KEY_INSTALL_ROTATION, 0)
                .times(10)
                .coerceIn(MediaUtil.ROTATION_MIN_TENTHS, MediaUtil.ROTATION_MAX_TENTHS)
            p.edit().putInt(KEY_INSTALL_ROTATION_TENTHS, migrated).apply()
            return migrated
        }
        // Defaults to 0 when neither key exists. The value is clamped again, so an out-of-range
        // stored value still comes back in range.
        return p.getInt(KEY_INSTALL_ROTATION_TENTHS, 0).coerceIn(MediaUtil.ROTATION_MIN_TENTHS, MediaUtil.ROTATION_MAX_TENTHS)
    }

    fun setInstallRotationTenths(context: Context, tenths: Int) {
        prefs(context).edit().putInt(KEY_INSTALL_ROTATION_TENTHS, tenths.coerceIn(MediaUtil.ROTATION_MIN_TENTHS, MediaUtil.ROTATION_MAX_TENTHS)).apply()
    }

    /**
     * For example, 30 tenths gives 3.0f and -5 gives -0.5f.
     */
    fun installRotation(context: Context): Float {
        return installRotationTenths(context) / 10f
    }
}
