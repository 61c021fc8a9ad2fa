/*
 * Decides how quick connect starts when invoked, based on fallbackToScan.
 */
package com.alvivio.bajiapp

class QuickConnectPermsAction(
    private val fallbackToScan: Boolean,
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        // Only the fallback path waits for the location-service check before starting with true;
        // otherwise the flow starts at once with false.
        if (fallbackToScan) {
            activity.ensureLocationServiceThen(
                onOk = QuickConnectFlowAction(activity)
            )
        } else {
            activity.startQuickConnectFlow(false)
        }
    }
}
