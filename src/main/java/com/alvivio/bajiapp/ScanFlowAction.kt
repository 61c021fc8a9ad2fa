/*
 * Starts the activity's scan flow, as a no-argument callback.
 */
package com.alvivio.bajiapp

class ScanFlowAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.startScanFlow()
    }
}
