package com.alvivio.bajiapp

import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.JieliFirmwareUpdater.DeviceInfo
import com.alvivio.bajiapp.JieliFirmwareUpdater.UpdateInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class FirmwareReminderAction(
    private val activity: MainActivity,
    private val device: Ref.ObjectRef<DeviceInfo?>,
    private val update: Ref.ObjectRef<UpdateInfo?>
) : () -> Unit {
    /**
     * The refs are read inside the coroutine, so values assigned after this action is created are
     * the ones used.
     */
    override fun invoke() {
        activity.lifecycleScope.launch {
            delay(1L)
            activity.runGuarded {
                activity.downloadAndSendOnlineFirmware(
                    device.element,
                    update.element
                )
            }
        }
    }
}
