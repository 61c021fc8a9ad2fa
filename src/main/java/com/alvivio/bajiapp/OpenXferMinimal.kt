package com.alvivio.bajiapp

import android.app.Dialog
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Minimal transfer dialog of branch ota, so the firmware flow compiles and shows its progress;
 * branch xfer's openXfer (dialog_transfer) replaces this file.
 */
internal fun MainActivity.openXfer(title: String): MainActivity.XferUi {
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val views = listOf(TextView(this), TextView(this), TextView(this), ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal),
        Button(this), Button(this), Button(this)).onEach { box.addView(it) }
    val d = Dialog(this).apply { setContentView(box); setCancelable(false) }
    val ui = MainActivity.XferUi(d, views[0] as TextView, views[1] as TextView, views[2] as TextView, views[3] as ProgressBar,
        views[4] as Button, views[5] as Button, views[6] as Button)
    ui.titleV.text = title
    ui.close.setOnClickListener { d.dismiss() }
    flowStatus = { ui.statusV.text = it }
    d.show()
    return ui
}
