// Stand-in for the phone's Wi-Fi hotspot, which Robolectric lacks: a Robolectric shadow of WifiManager (extending
// its own) whose startLocalOnlyHotspot starts at once with fixed credentials; robolectric.properties applies it.
package com.alvivio.bajiapp.stubs

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class ShadowPhoneHotspot : ShadowWifiManager() {
    @RealObject
    private lateinit var manager: WifiManager

    /** Delivers onStarted on [handler] (or the main looper) with a reservation for [SSID] / [PASSPHRASE]. */
    @Implementation
    protected fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        // Unlike Android, which checks permissions, generates its own SSID and passphrase, and may
        // report onFailed, this stub always starts and always hands back the same fixed
        // credentials.
        val config = SoftApConfiguration.Builder().setSsid(SSID)
            .setPassphrase(PASSPHRASE, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build()
        running = true
        (handler ?: Handler(Looper.getMainLooper())).post { callback.onStarted(manager.LocalOnlyHotspotReservation(config)) }
    }

    /** Called by LocalOnlyHotspotReservation.close(). */
    @Implementation
    protected fun stopLocalOnlyHotspot() {
        running = false
    }

    companion object {
        const val SSID = "BajiPhone-Test"
        const val PASSPHRASE = "hotspot-pass-1"
        /** Whether a started hotspot is still held. */
        @Volatile var running = false
    }
}
