/*
 * Forwards image transfer percentages unchanged to the transfer UI's progress display.
 */
package com.alvivio.bajiapp

internal class ImageXferProgress(private val xfer: MainActivity.XferUi) : (Int) -> Unit {
    override fun invoke(percent: Int) = xfer.setProgress(percent)
}
