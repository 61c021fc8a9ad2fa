/*
 * Callback that shows the device-finished-receiving step and ignores its string argument.
 */
package com.alvivio.bajiapp

internal class SendFirmwareFinishedCallback(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(ignored: String) {
        activity.step(activity.getString(R.string.m_device_finished_receiving_firmware))
    }
}
