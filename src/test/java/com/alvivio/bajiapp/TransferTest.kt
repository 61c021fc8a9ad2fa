/*
 * Runs the media upload flow end to end against a FakeBadge. It covers a photo sent over the phone
 * hotspot, a fetch the badge refuses, an abort while the hotspot starts, a video converted to
 * BMJP, a corrupt cached clip, and a subtitle. setUp installs the badge, launches MainActivity and
 * connects before each test. upload() then opens the btnMedia menu and answers the picker, and
 * waitFor pumps the main looper until the transfer reaches a given state. tearDown closes the
 * transfer session before stopping the HTTP server.
 */
package com.alvivio.bajiapp

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.media.MarqueeStore
import com.alvivio.bajiapp.media.MediaCache
import com.alvivio.bajiapp.stubs.FakeBadge
import com.alvivio.bajiapp.stubs.ShadowPhoneHotspot
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransferTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var badge: FakeBadge
    private lateinit var a: MainActivity

    @get:Rule val link = FreshLink()

    @Before fun setUp() {
        badge = FakeBadge.install(context)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        a = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        assertTrue(runBlocking { a.ble.connect(adapter.getRemoteDevice(badge.address), badge.name) })
    }

    @After fun tearDown() {
        runBlocking { a.closeTransferSession() }
        // The server's port is fixed, and other test classes run in other sandboxes of this JVM.
        a.httpServer.stop()
    }

    /**
     * Each round runs the main-looper tasks that are due now and sleeps 10 ms. After 30 s of real
     * time it fails, quoting the transfer status.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what; status ${a.xferUi?.statusV?.text}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** btnMedia's menu entry [item]; a picker entry is answered with [uri]. */
    private fun upload(item: Int, uri: Uri? = null) {
        a.findViewById<View>(R.id.btnMedia).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The picker the menu started is answered with RESULT_OK and the uri. The idles before and
        // after let the menu's work and the handling of the result run.
        if (uri != null) shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Written as PNG at quality 100, so the exact colours survive.
     */
    private fun file(name: String, bmp: Bitmap): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } })

    /** Picks a 200x100 photo, red left half and blue right half, turns it a quarter in the preview and sends it. */
    private fun sendPhoto() {
        // Red for x below 100, blue for the rest.
        val bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 200) for (y in 0 until 100) setPixel(x, y, if (x < 100) Color.RED else Color.BLUE)
        }
        upload(0, file("photo.png", bmp))
        val preview = ShadowDialog.getLatestDialog()
        waitFor("preview") { preview.findViewById<android.widget.ImageView>(R.id.previewImage).drawable != null }
        // One press of Rotate turns the picture a quarter turn, clockwise as the pixel checks
        // show.
        preview.findViewById<View>(R.id.btnRotate).performClick()
        preview.findViewById<View>(R.id.btnPreviewSend).performClick()
    }

    @Test
    fun photoArrivesRotatedOverThePhoneHotspotAndSendAnotherKeepsTheChannelUntilThePickerIsCancelled() {
        sendPhoto()
        waitFor("send another") { a.xferUi?.cont?.visibility == View.VISIBLE }
        // The badge joined the phone hotspot's SSID to fetch the file.
        assertEquals(ShadowPhoneHotspot.SSID, badge.wifiSsid)
        // Exactly one file arrives, and its key is the media id used for the cache and for the
        // grid card.
        val (id, jpeg) = badge.files.entries.single().toPair()
        val img = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The stored JPEG is 360 wide; (180, 60) lies in its upper part and (180, 300) in its
        // lower part.
        assertEquals(360, img.width)
        // Turned clockwise: the red left half is now on top.
        assertTrue(Color.red(img.getPixel(180, 60)) > 200 && Color.blue(img.getPixel(180, 60)) < 60)
        assertTrue(Color.blue(img.getPixel(180, 300)) > 200 && Color.red(img.getPixel(180, 300)) < 60)
        assertTrue(MediaCache.posterFile(a, a.mediaCacheKey(), id).exists())
        a.findViewById<View>(R.id.tabPersonalMedia).performClick()
        val card = a.findViewById<View>(R.id.homeBuiltinGrid).findViewWithTag<ViewGroup>(id)
        waitFor("poster") { (card.getChildAt(0) as android.widget.ImageView).drawable != null }
        // Send another keeps the hotspot up, with the badge on it, while the next picker is open.
        // Cancelling that picker ends the session and turns both off.
        a.xferUi!!.cont.performClick()
        waitFor("next picker") { !a.busy }
        assertTrue(ShadowPhoneHotspot.running && a.deviceOnHotspot)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitFor("session end") { !ShadowPhoneHotspot.running && !a.deviceOnHotspot }
    }

    @Test
    fun failedDownloadShowsTheBadgesFailureDetail() {
        // With fetches refused, the status must show the badge's failure detail for code 4, and
        // nothing is stored.
        badge.refuseFetch = true
        sendPhoto()
        val detail = Protocol.mediaFailureDetailText(a, 4)!!
        waitFor("failure") { a.xferUi?.statusV?.text?.contains(detail) == true }
        assertTrue(badge.files.isEmpty())
    }

    @Test
    fun abortWhileThePhoneHotspotStartsLeavesItOff() {
        sendPhoto()
        val looper = shadowOf(Looper.getMainLooper())
        val starting = a.getString(R.string.m_starting_phone_transfer_hotspot)
        // One main-looper task at a time, so the hotspot's onStarted is still pending when Abort is pressed.
        val end = System.currentTimeMillis() + 30_000
        while (a.xferUi?.statusV?.text != starting) {
            check(System.currentTimeMillis() < end) { "timed out: hotspot starting" }
            // runOneTask moves one task at a time, and the sleep happens only when the looper is
            // idle so other threads can post more work.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
        // recover acts as Abort here. Afterwards the activity is not busy, the transfer UI is
        // gone, and the hotspot is off.
        a.xferUi!!.recover.performClick()
        waitFor("aborted") { !a.busy && a.xferUi == null }
        assertFalse(ShadowPhoneHotspot.running)
    }

    @Test
    fun videoIsConvertedThroughTheLegacyPathIntoABmjpTheBadgeStores() {
        // The clip's bytes are never decoded. For this source, the shadow retriever serves a 300
        // ms duration and one green 720x720 frame at time 0.
        val uri = Uri.fromFile(File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) })
        val source = DataSource.toDataSource(context, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "300")
        ShadowMediaMetadataRetriever.addScaledFrame(source, 0, 720, 720, Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) })
        upload(1, uri)
        // Done while the transfer runs: the video still lands, then the session ends as Done on "send another" ends it.
        a.xferUi!!.close.performClick()
        waitFor("session end") { !a.busy && !ShadowPhoneHotspot.running }
        val (id, blob) = badge.files.entries.single().toPair()
        assertEquals("BMJP", String(blob, 0, 4))
        // In the header layout the corrupt-clip test builds, the short at offset 10 is the frame
        // count, so at least one frame was written.
        assertTrue(ByteBuffer.wrap(blob, 10, 2).order(ByteOrder.LITTLE_ENDIAN).short > 0)
        // The badge lists the new item as a video.
        assertTrue(badge.media.single { it.id == id }.isVideo)
        assertEquals(a.getString(R.string.m_continuous_upload_ended), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aClipWhoseFrameSizeIsCorruptIsCachedWithoutAPoster() {
        // 100 frames, the first of which has a size field close to Int.MAX_VALUE, as in a corrupt file.
        val clip = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).put("BMJP".toByteArray())
            .putShort(1).putShort(0).putShort(0).putShort(100).putShort(40).putShort(0).putInt(8).putInt(0).putInt(Int.MAX_VALUE - 8).array()
        // Caching the clip still works, but no poster can be drawn from it, so posterBitmap gives
        // null instead of failing.
        MediaCache.saveVideo(a, a.mediaCacheKey(), 7L, clip)
        assertEquals(null, MediaCache.posterBitmap(a, a.mediaCacheKey(), 7L))
    }

    @Test
    fun subtitleIsSavedAndArrivesAsABmjp() {
        upload(2)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Sending with no text is refused with a toast, and the dialog stays open for input.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(a.getString(R.string.m_enter_caption_text), ShadowToast.getTextOfLatestToast())
        find(dialog.window!!.decorView)!!.setText("Hi")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Hi is stored on the badge as a single BMJP and kept in MarqueeStore.
        waitFor("subtitle stored") { badge.files.isNotEmpty() && !a.busy }
        val blob = badge.files.values.single()
        assertEquals("BMJP", String(blob, 0, 4))
        // Frames drawn at RENDER_FPS (20) last 50 ms each.
        assertEquals(50, ByteBuffer.wrap(blob, 12, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt())
        assertEquals(listOf("Hi"), MarqueeStore.load(a).map { it.text })
        // The status ends on transfer complete.
        assertEquals(a.getString(R.string.m_transfer_complete), a.xferUi?.statusV?.text)
    }
}
