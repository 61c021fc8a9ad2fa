/*
 * Opens the activity's image picker, accepting any image MIME type.
 */
package com.alvivio.bajiapp

internal class LaunchImagePicker(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.pickImage.launch("image/*")
    }
}
