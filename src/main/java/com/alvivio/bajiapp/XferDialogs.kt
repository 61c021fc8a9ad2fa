/*
 * Runs the upload flow around the shared state on MainActivity. setupXfer opens a menu that leads
 * to launchPicker or the marquee dialog. openXfer builds the transfer dialog and registers it as
 * xferUi and as the flowStatus sink for step lines. After a file is saved, offerAnotherUpload
 * waits for Continue or Close: Close ends the session, and Continue sets uploadSessionOpen and
 * opens the picker again. endPickSession and the preview's cancel paths close a session that was
 * kept open but gets no next file.
 */
package com.alvivio.bajiapp

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/** Wires btnMedia to the upload menu: photo, video, subtitle. */
internal fun MainActivity.setupXfer() {
    findViewById<View>(R.id.btnMedia).setOnClickListener {
        // Without a link the menu never opens; the click only shows a toast and returns.
        if (!ble.isConnected) return@setOnClickListener toast(getString(R.string.m_connect_device_first))
        AlertDialog.Builder(this)
            .setTitle(R.string.m_upload)
            .setItems(arrayOf(getString(R.string.m_send_photo), getString(R.string.m_add_video), getString(R.string.m_custom_scrolling_subtitle))) { _, which ->
                if (which < 2) launchPicker(video = which == 1) else showMarqueeDialog()
            }
            .show()
    }
}

/** Opens the transfer dialog (dialog_transfer); the flow's step lines replace its status text. */
internal fun MainActivity.openXfer(title: String): MainActivity.XferUi {
    // Only one transfer dialog exists at a time, so any earlier one is dismissed before the new
    // one is built.
    xferUi?.dialog?.dismiss()
    val d = Dialog(this)
    d.setContentView(R.layout.dialog_transfer)
    // Back and outside touches do nothing, so the dialog closes only through its buttons or from
    // code.
    d.setCancelable(false)
    val ui = MainActivity.XferUi(
        d, d.findViewById(R.id.xferTitle), d.findViewById(R.id.xferTag), d.findViewById(R.id.xferStatus),
        d.findViewById(R.id.xferBar), d.findViewById(R.id.xferClose), d.findViewById(R.id.xferContinue),
        d.findViewById(R.id.xferRecover),
    )
    ui.titleV.text = title
    ui.tagV.text = getString(R.string.tag_transfer)
    // Continue stays hidden until offerAnotherUpload shows it once a file has been saved.
    ui.cont.visibility = View.GONE
    ui.close.setOnClickListener { d.dismiss() }
    // Recover cancels the running transfer job, then closes the session in a new coroutine and
    // dismisses only after that close returns.
    ui.recover.setOnClickListener {
        step(getString(R.string.m_cancelling_restoring_transfer_channel))
        transferJob?.cancel()
        lifecycleScope.launch { closeTransferSession(); d.dismiss() }
    }
    val sink = XferUiSink(ui)
    // Step lines from the flow reach this dialog for as long as flowStatus holds this sink.
    flowStatus = sink
    d.setOnDismissListener {
        // The identity checks leave alone a newer dialog's sink and XferUi when they have already
        // replaced this one's by the time it is dismissed.
        if (flowStatus === sink) flowStatus = null
        if (xferUi === ui) xferUi = null
    }
    xferUi = ui
    d.show()
    // As wide as the app's AlertDialogs, so the status and all three buttons show whatever the title's length.
    d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    return ui
}

/** "Send another": continue keeps the channel open and picks the next file; close ends the session. */
internal suspend fun MainActivity.offerAnotherUpload(ui: MainActivity.XferUi, video: Boolean) {
    ui.statusV.text = getString(if (video) R.string.m_video_saved_upload_another_nthe else R.string.m_image_saved_upload_another)
    ui.cont.visibility = View.VISIBLE
    // Both buttons race to complete choice; a CompletableDeferred keeps only the first completion,
    // so later taps change nothing.
    val choice = CompletableDeferred<Boolean>()
    // Done pressed while the transfer ran has dismissed the dialog: the session ends as Done ends it here.
    if (!ui.dialog.isShowing) choice.complete(false)
    ui.cont.setOnClickListener { choice.complete(true) }
    // Close is rebound here in place of the plain dismiss from openXfer, so now it answers the
    // question.
    ui.close.setOnClickListener { choice.complete(false) }
    // Suspends until AwaitMediaContinueUpload returns the decision made through choice; true leads
    // to the next pick.
    val again = AwaitMediaContinueUpload(choice)()
    // Dismissed on both paths, which also clears xferUi and flowStatus through the listener set in
    // openXfer.
    ui.dialog.dismiss()
    if (!again) {
        UploadSessionEndCoroutine(this).run()
        return
    }
    // Set before the picker opens, so that endPickSession knows a session is waiting if no file
    // arrives.
    uploadSessionOpen = true
    launchPicker(video)
}

/** Opens the photo or video picker; when none opens, says so and ends a session kept open for it. */
internal fun MainActivity.launchPicker(video: Boolean) {
    try {
        if (video) LaunchVideoPicker(this)() else LaunchImagePicker(this)()
    } catch (e: ActivityNotFoundException) {
        toast(getString(if (video) R.string.m_couldn_t_open_video_picker else R.string.m_couldn_t_open_image_picker))
        endPickSession()
    }
}

/** Ends a session that "send another" kept open when no next file comes (picker cancelled or missing). */
internal fun MainActivity.endPickSession() {
    // Does nothing unless offerAnotherUpload left a session open.
    if (!uploadSessionOpen) return
    // Ending a session suspends, and this is reached from code that cannot suspend, such as the
    // picker's catch block.
    lifecycleScope.launch {
        PickSessionEndCoroutine(this@endPickSession).run()
    }
}

/** The photo preview (dialog_image_preview): rotate by quarter turns, send, or cancel. */
internal fun MainActivity.showImagePreview(uri: Uri, continuedSession: Boolean) {
    val d = Dialog(this)
    d.setContentView(R.layout.dialog_image_preview)
    val img = d.findViewById<ImageView>(R.id.previewImage)
    // Quarter turns wrap at 360: 0, 90, 180, 270, then 0 again; the view shows the same angle that
    // sendPreviewImage later receives.
    var rotation = 0
    d.findViewById<View>(R.id.btnRotate).setOnClickListener {
        rotation = (rotation + 90) % 360
        img.rotation = rotation.toFloat()
    }
    d.findViewById<View>(R.id.btnPreviewSend).setOnClickListener {
        d.setOnCancelListener(null)
        d.dismiss()
        // The send runs under runGuarded and takes the rotation that was current when Send was
        // tapped.
        lifecycleScope.launch { runGuarded { sendPreviewImage(this@showImagePreview, uri, rotation) } }
    }
    d.findViewById<View>(R.id.btnPreviewCancel).setOnClickListener {
        d.setOnCancelListener(null)
        d.dismiss()
        // A fresh pick has no session to close; only a preview reached through "send another"
        // closes one.
        if (continuedSession) lifecycleScope.launch { closeSessionFromPreview(this@showImagePreview) }
    }
    // Back or an outside touch ends a continued session the same way the Cancel button does.
    d.setOnCancelListener { if (continuedSession) lifecycleScope.launch { closeSessionFromPreview(this@showImagePreview) } }
    d.show()
    // The dialog shows first, and loadImagePreview fills the image afterwards with the dialog, the
    // uri and continuedSession in hand.
    lifecycleScope.launch { loadImagePreview(img, this@showImagePreview, d, continuedSession, uri) }
}
