// Starts the app under Robolectric (its host here): MainActivity from the launcher intent, with the
// stand-ins of this folder (the badge in range, the update server with no newer package), and saves a
// PNG of what the screen shows to target/screen-main.png.
// Run it with the README's start command; it is not one of the tests.
package com.alvivio.bajiapp.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.alvivio.bajiapp.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        FakeBadge.install(RuntimeEnvironment.getApplication())
        val server = FakeUpdateServer.start(File("target/update-packages").apply { mkdirs() })
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.alvivio.bajiapp", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().visible().get()
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen-main.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${out.absolutePath}")
        server.stop()
    }
}
