/*
 * Runs the online firmware send flow inside the activity's runGuarded wrapper.
 */
package com.alvivio.bajiapp

suspend fun MainActivity.runFirmwareUpgrade() {
    runGuarded { sendOnlineFirmwareFlow() }
}
