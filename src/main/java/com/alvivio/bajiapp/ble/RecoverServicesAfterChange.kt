package com.alvivio.bajiapp.ble

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Started when the remote device reports that its GATT services changed
@Suppress("MissingPermission")
fun CoroutineScope.launchRecoverServicesAfterChange(
    manager: BleManager,
    attempt: Long,
    generation: Long,
    gatt: BluetoothGatt
): Job = launch {
    // Runs as a child of the receiver scope, so cancelling that scope or the returned Job cancels
    // recovery.
    manager.recoverServicesAfterChange(attempt, generation, gatt)
}
