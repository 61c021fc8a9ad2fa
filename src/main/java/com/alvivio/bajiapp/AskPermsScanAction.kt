/*
 * Callback with no arguments that starts the activity's scan flow when invoked.
 */
package com.alvivio.bajiapp

internal class AskPermsScanAction internal constructor(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startScanFlow()
    }
}
