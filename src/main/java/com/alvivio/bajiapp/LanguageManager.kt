/*
 * Maps the app's language choices to AppCompat's per-app locale list and back: apply writes the
 * list, current reads it and normalizes it to an option code, and displayName labels each option.
 * An empty list means following the system, so "system" round-trips through apply and current.
 */
package com.alvivio.bajiapp

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * 应用层语言管理。
 * 封装 AppCompatDelegate 的 per-app locale API。
 */
object LanguageManager {
    const val SYSTEM = "system"
    const val CHINESE = "zh-Hans"
    const val ENGLISH = "en"
    const val JAPANESE = "ja"
    const val KOREAN = "ko"
    const val GERMAN = "de"
    const val FRENCH = "fr"
    const val SPANISH = "es"
    const val RUSSIAN = "ru"

    /** 设置页展示顺序。 */
    val OPTIONS: List<String> = listOf(SYSTEM, CHINESE, ENGLISH, JAPANESE, KOREAN, GERMAN, FRENCH, SPANISH, RUSSIAN)

    /** 当前选择:空(未设=跟随系统)→"system";否则归一到本地化目录代码。 */
    fun current(): String {
        val list = AppCompatDelegate.getApplicationLocales()
        if (list.isEmpty) return SYSTEM
        // Only the language subtag is compared, so a stored "zh-Hant" or "zh-CN" locale reads back
        // as "zh-Hans", and any language outside OPTIONS reads back as "system".
        val lang = list.get(0)?.language ?: return SYSTEM
        // 归一:UI 以 zh-Hans 表示中文,按语种前缀匹配。
        return OPTIONS.firstOrNull { it != SYSTEM && it.substringBefore("-").equals(lang, ignoreCase = true) }
            ?: SYSTEM
    }

    /** 应用语言:system→空 LocaleList 表跟随系统。 */
    fun apply(code: String) {
        val locales = if (code == SYSTEM) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(code)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }

    /** 选项显示名:系统选项用当前语言下的「跟随系统」;中英文取资源,其余用该语言自称。 */
    fun displayName(context: Context, code: String): String = when (code) {
        SYSTEM -> context.getString(R.string.language_follow_system)
        CHINESE -> context.getString(R.string.language_chinese)
        ENGLISH -> context.getString(R.string.language_english)
        // These names are fixed strings, so they stay the same whatever UI language is active.
        JAPANESE -> "日本語"
        KOREAN -> "한국어"
        GERMAN -> "Deutsch"
        FRENCH -> "Français"
        SPANISH -> "Español"
        RUSSIAN -> "Русский"
        else -> context.getString(R.string.language_follow_system)
    }
}
