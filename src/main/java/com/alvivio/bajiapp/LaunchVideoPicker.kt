/*
 * Opens the activity's video picker, accepting any video MIME type.
 */
package com.alvivio.bajiapp

internal class LaunchVideoPicker(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.pickVideo.launch("video/*")
    }
}
