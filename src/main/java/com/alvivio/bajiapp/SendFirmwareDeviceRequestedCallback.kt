/*
 * Callback that sets the shared AtomicBoolean when the device requests firmware and shows the
 * receiving step; its string argument is ignored.
 */
package com.alvivio.bajiapp

import java.util.concurrent.atomic.AtomicBoolean

internal class SendFirmwareDeviceRequestedCallback(
    private val deviceRequested: AtomicBoolean,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(ignored: String) {
        deviceRequested.set(true)
        activity.step(activity.getString(R.string.m_device_receiving_firmware))
    }
}
