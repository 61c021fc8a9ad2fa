/*
 * Robolectric checks of the app shell. Launching through the launcher intent shows only the home
 * page, the device tab switches pages, and the gear starts SettingsActivity. In settings, the
 * cache size drops to 0 KB after clearing, the auto-reconnect switch writes AppPrefs, and picking
 * English sets the application locales.
 */
package com.alvivio.bajiapp

import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import com.alvivio.bajiapp.media.MediaCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * An explicit component with the launcher action and category, so the activity starts as a
     * home-screen launch does.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.alvivio.bajiapp", "com.alvivio.bajiapp.MainActivity")

    @Test
    fun launcherStartsMainActivityWithItsPagesAndTheGearOpensSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val pages = listOf(R.id.pageHome, R.id.pageDynamic, R.id.pageStartup, R.id.pageDevice).map { activity.findViewById<View>(it) }
        // The order is home, dynamic, startup, device; only home is visible at first.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE), pages.map { it.visibility })
        activity.findViewById<View>(R.id.tabDevice).performClick()
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE), pages.map { it.visibility })
        assertEquals(activity.getString(R.string.not_connected), activity.findViewById<TextView>(R.id.headerConnText).text)
        activity.findViewById<View>(R.id.btnHeaderSettings).performClick()
        // nextStartedActivity returns the intent that Robolectric recorded instead of starting it.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun settingsSwitchCacheClearAndLanguageChangeWhatTheyShow() {
        val context = RuntimeEnvironment.getApplication()
        // A 4096-byte thumbnail makes the cache non-empty before settings opens, so its size
        // cannot read 0 KB.
        File(MediaCache.thumbDir(context), "1.jpg").writeBytes(ByteArray(4096))
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val cache = activity.findViewById<TextView>(R.id.txtCacheSize)
        assertFalse(cache.text == "0 KB")
        activity.findViewById<View>(R.id.btnClearCache).performClick()
        assertEquals("0 KB", cache.text)

        val sw = activity.findViewById<Switch>(R.id.switchAutoReconnect)
        // Auto reconnect starts checked, and one click stores false.
        assertTrue(sw.isChecked)
        sw.performClick()
        assertFalse(AppPrefs.autoReconnect(context))

        activity.findViewById<View>(R.id.btnLanguage).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The English row is clicked by its index in LanguageManager.OPTIONS, so this follows the
        // list's order.
        list.performItemClick(list, LanguageManager.OPTIONS.indexOf(LanguageManager.ENGLISH), 0)
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }
}
