package com.alvivio.bajiapp

/** Blank the screen and report whether the device acknowledged it. */
internal suspend fun MainActivity.confirmScreenOff() {
    val ok = setScreenPowerAndVerify(false)
    // Local state changes only when the device confirms; the toast reports either outcome.
    if (ok) { screenOn = false; updateScreenButtons() }
    toast(getString(if (ok) R.string.m_device_confirmed_screen_off else R.string.m_device_didn_t_confirm_screen))
}
