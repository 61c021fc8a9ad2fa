/*
 * Turns byte counts from a firmware download into a whole percentage and pushes it to the transfer
 * progress bar and the activity's step text, only when the percentage changes.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.MainActivity.XferUi

/** Reports firmware download progress as a percentage. */
internal class FirmwareDownloadProgress(
    private val xfer: XferUi,
    private val activity: MainActivity
) : (Long, Long) -> Unit {
    /**
     * Starts at -1 so the first computed value, even 0, always triggers an update.
     */
    private var lastPct = -1

    override fun invoke(done: Long, total: Long) {
        if (total > 0) {
            // Example: 512 of 2048 bytes gives 25; the clamp keeps an overshoot from passing 100.
            val pct = (done * 100 / total).toInt().coerceIn(0, 100)
            if (pct != lastPct) {
                lastPct = pct
                xfer.setProgress(pct)
                activity.step(
                    activity.getString(
                        R.string.mf_downloading_firmware_1_s,
                        pct.toString()
                    )
                )
            }
        }
    }
}
