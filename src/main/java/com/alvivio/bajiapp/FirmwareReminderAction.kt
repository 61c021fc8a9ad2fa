/*
 * Schedules an online firmware download-and-send through the activity's runGuarded wrapper,
 * passing on device and update info that may be null.
 */
package com.alvivio.bajiapp

import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.JieliFirmwareUpdater.DeviceInfo
import com.alvivio.bajiapp.JieliFirmwareUpdater.UpdateInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FirmwareReminderAction(
    private val activity: MainActivity,
    private val device: DeviceInfo?,
    private val update: UpdateInfo?
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            // lifecycleScope runs on Dispatchers.Main.immediate, so this suspension makes the
            // download start after invoke has returned rather than inside it.
            delay(1L)
            activity.runGuarded {
                activity.downloadAndSendOnlineFirmware(
                    device,
                    update
                )
            }
        }
    }
}
