package com.alvivio.bajiapp

import android.net.Uri
import com.alvivio.bajiapp.media.ImagePipeline

/** Loads an image as JPEG, applying the content rotation and then the install rotation. */
internal suspend fun MainActivity.loadJpegForSend(uri: Uri, res: Int, rotationDeg: Int): ByteArray =
    ImagePipeline.loadAsJpeg(this, uri, res, rotationDeg, AppPrefs.installRotation(this)).first
