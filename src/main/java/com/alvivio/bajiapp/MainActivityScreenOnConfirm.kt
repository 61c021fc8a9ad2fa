/*
 * Wakes the badge's screen and, only after a brightness read-back confirms it, records screenOn
 * and updates the buttons.
 */
package com.alvivio.bajiapp

internal suspend fun MainActivity.confirmScreenOn() {
    val ok = setScreenPowerAndVerify(true)
    if (ok) {
        screenOn = true
        updateScreenButtons()
    }
    // Only a confirmed wake updates screenOn and the buttons; both outcomes toast.
    toast(getString(if (ok) R.string.m_device_confirmed_wake else R.string.m_device_didn_t_confirm_wake))
}
