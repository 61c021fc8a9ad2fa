package com.alvivio.bajiapp

import android.net.Uri
import kotlin.jvm.internal.Ref

/**
 * The rotation is read when this call runs, so it includes any later changes.
 */
suspend fun sendPreviewImage(activity: MainActivity, uri: Uri, rotation: Ref.IntRef) {
    activity.sendImageFlow(uri, rotation.element)
}
