/*
 * Forwards the URI and rotation in degrees to the activity's sendImageFlow and suspends until that
 * call returns.
 */
package com.alvivio.bajiapp

import android.net.Uri

suspend fun sendPreviewImage(activity: MainActivity, uri: Uri, rotationDeg: Int) {
    activity.sendImageFlow(uri, rotationDeg)
}
