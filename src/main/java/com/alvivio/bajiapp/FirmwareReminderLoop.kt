/*
 * After a 1.8 s delay, waits for the activity to stop being busy and then runs the automatic
 * firmware reminder check once. It stops as soon as the reminder generation changes or the
 * connection drops.
 */
package com.alvivio.bajiapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class FirmwareReminderLoop(
    private val generation: Int,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(1_800)
        var attempt = 0
        while (generation == activity.firmwareReminderGeneration && activity.ble.isConnected) {
            if (!activity.busy) {
                activity.firmwareReminderJob = null
                activity.runGuarded { activity.checkAutomaticFirmwareReminder(generation) }
                return
            }
            attempt++
            if (attempt >= 4) return
            delay(if (attempt == 0) 1_800L else 2_000L)
        }
    }
}
