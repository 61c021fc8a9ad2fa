/*
 * Appends each progress line with a marker to a log view. The scroll to the bottom is posted so it
 * runs after the new text is laid out.
 */
package com.alvivio.bajiapp

import android.view.View
import android.widget.ScrollView
import android.widget.TextView

internal class StartConnectSink(
    private val logView: TextView,
    private val scroll: ScrollView
) : (String) -> Unit {
    override fun invoke(line: String) {
        logView.append("▸ $line\n")
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }
}
