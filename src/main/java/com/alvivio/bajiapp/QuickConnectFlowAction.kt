/*
 * Starts the quick-connect flow with its flag set to true, as a no-argument callback.
 */
package com.alvivio.bajiapp

class QuickConnectFlowAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.startQuickConnectFlow(true)
    }
}
