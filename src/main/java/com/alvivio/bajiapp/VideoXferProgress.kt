/*
 * Reports video conversion progress to the transfer UI as a whole percent.
 */
package com.alvivio.bajiapp

internal class VideoXferProgress(private val xfer: MainActivity.XferUi) : (Int, Int) -> Unit {
    override fun invoke(encoded: Int, total: Int) {
        // Integer division truncates, so 3 of 8 gives 37; a zero total gives 0.
        val p = if (total > 0) encoded * 100 / total else 0
        xfer.setProgress(p)
    }
}
