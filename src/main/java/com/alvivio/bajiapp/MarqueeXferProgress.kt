/*
 * Passes marquee transfer percentages unchanged to the transfer UI's progress setter.
 */
package com.alvivio.bajiapp

internal class MarqueeXferProgress(private val xfer: MainActivity.XferUi) : (Int) -> Unit {
    override fun invoke(percent: Int) = xfer.setProgress(percent)
}
