/*
 * Shows each message string as the transfer UI's status text.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.MainActivity.XferUi

internal class XferUiSink(private val ui: XferUi) : (String) -> Unit {
    override fun invoke(msg: String) {
        ui.statusV.text = msg
    }
}
