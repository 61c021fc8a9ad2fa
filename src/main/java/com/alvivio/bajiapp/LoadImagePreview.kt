/*
 * Decodes a preview bitmap for the URI on the IO dispatcher and shows it in the image view; a
 * thrown exception or a null result shows an error toast and dismisses the dialog instead.
 */
package com.alvivio.bajiapp

import android.app.Dialog
import android.net.Uri
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.media.ImagePipeline
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun loadImagePreview(
    img: ImageView,
    activity: MainActivity,
    dialog: Dialog,
    continuedSession: Boolean,
    uri: Uri
) {
    val bmp = try {
        withContext(Dispatchers.IO) { ImagePipeline.loadPreviewBitmap(activity, uri) }
    } catch (e: Exception) {
        null
    }
    if (bmp != null) {
        img.setImageBitmap(bmp)
    } else {
        activity.toast(activity.getString(R.string.m_couldn_t_decode_image))
        dialog.dismiss()
        // Closing runs in a new coroutine on the activity's lifecycle scope, and only when this
        // preview continues an existing session.
        if (continuedSession) activity.lifecycleScope.launch { activity.closeTransferSession() }
    }
}
