/*
 * Checks the main pages against a FakeBadge: the built-in and personal media grids, multi-select
 * delete, loop sequences and saved loop groups, motion bindings and settings, static hold, and
 * refused writes. start() puts the given media on the badge, launches MainActivity, connects and
 * loads the startup media before any view is touched. The helpers find grid cells by view tag,
 * which is a media id as Long or a name such as slot0, action1, trigger2 or delete. They also idle
 * the main looper for 400 ms after each click, so the page's follow-up work has run before the
 * next assertion.
 */
package com.alvivio.bajiapp

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.ble.Protocol.MediaItem
import com.alvivio.bajiapp.media.BuiltinMedia
import com.alvivio.bajiapp.media.MediaCache
import com.alvivio.bajiapp.stubs.FakeBadge
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.alvivio.bajiapp", "com.alvivio.bajiapp.MainActivity")
    /**
     * Tests index up to builtins[4], so the built-in list must hold at least five items.
     */
    private val builtins = BuiltinMedia.items
    private lateinit var badge: FakeBadge
    private lateinit var activity: MainActivity

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

    private fun start(vararg media: MediaItem) {
        // The media is added before the launch, so the first load already sees it.
        badge = FakeBadge.install(app).apply { this.media += media }
        activity = launch()
        val device = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(badge.address)
        runBlocking {
            assertTrue(activity.ble.connect(device, badge.name))
            // Loading inside the same runBlocking as the connect means the grids are filled before
            // start() returns.
            activity.loadStartupMedia(true)
        }
        idle()
    }

    @get:Rule val link = FreshLink()

    /**
     * With the default of 0, this runs only the tasks already due and does not move the clock.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Up to 200 rounds of 40 ms looper time, 8 s in all, followed by one last assert that carries
     * a message.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(200) { idle(40); if (cond()) return; Thread.sleep(10) }
        assertTrue("condition not met", cond())
    }
    private fun view(id: Int): View = activity.findViewById(id)
    private fun click(id: Int) = view(id).performClick().also { idle(400) }
    private fun cell(grid: Int, tag: Any): View = view(grid).findViewWithTag(tag)
    private fun tap(grid: Int, tag: Any) = cell(grid, tag).performClick().also { idle(400) }
    /**
     * Joins the text of every TextView under v, depth-first, with spaces. Views with no text add
     * empty parts, and only the two ends are trimmed.
     */
    private fun text(v: View): String = (v as? TextView)?.text?.toString()
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString(" ") { text(g.getChildAt(it)) }.trim() }.orEmpty()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun confirm() = dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle(400) }
    /**
     * Picks row i of the latest AlertDialog's list, as a user tap would.
     */
    private fun choose(i: Int) = dialog().listView.performItemClick(null, i, i.toLong()).also { idle(400) }
    /**
     * Returns the first EditText found depth-first, or null if there is none.
     */
    private fun editText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
    private fun saveGroup(name: String) {
        click(R.id.btnSavePreset)
        editText(dialog().window!!.decorView)!!.setText(name)
        confirm()
    }
    private fun groupRows() = (view(R.id.loopGroupList) as LinearLayout).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    @Test
    fun builtInTapShowsItOnTheBadgeAndPlaysItInThePreview() {
        start()
        val preview = view(R.id.imgHomePreview) as ImageView
        // The preview first holds a still of the current media.
        waitFor { preview.drawable != null }
        val still = (preview.drawable as BitmapDrawable).bitmap
        // The tap waits until the cell's thumbnail has loaded.
        waitFor { (cell(R.id.homeBuiltinGrid, builtins[2].id) as ViewGroup).getChildAt(0).let { (it as ImageView).drawable != null } }
        tap(R.id.homeBuiltinGrid, builtins[2].id)
        // The tap plays the built-in's sdId on the badge.
        assertEquals(listOf(builtins[2].sdId), badge.playing)
        // Two changes of bitmap identity show the preview is stepping through frames, not just
        // swapping in one new still.
        waitFor { (preview.drawable as BitmapDrawable).bitmap !== still }
        val first = (preview.drawable as BitmapDrawable).bitmap
        waitFor { (preview.drawable as BitmapDrawable).bitmap !== first }
    }

    @Test
    fun libraryListsTheBadgesPhotosAndVideosAndATapShowsOne() {
        val stale = MediaCache.mediaDir(app, "C0:FF:EE:00:00:01", 7)
        // The second MediaItem value decides the tab: 1 lists under the personal tab, 2 under the
        // video tab.
        start(MediaItem(1, 1), MediaItem(2, 2))
        assertFalse(stale.exists())
        click(R.id.tabPersonalMedia)
        assertNull(view(R.id.homeBuiltinGrid).findViewWithTag(2L))
        tap(R.id.homeBuiltinGrid, 1L)
        assertEquals(listOf(1L), badge.playing)
        click(R.id.tabVideoMedia)
        // A video card reads the video label followed by its id.
        assertEquals(str(R.string.m_vid) + " 2", text(cell(R.id.homeBuiltinGrid, 2L)))
    }

    @Test
    fun multiSelectDeleteRemovesItemsOnTheBadgeAndFromTheCache() {
        start(MediaItem(1, 1), MediaItem(2, 1), MediaItem(3, 1))
        // The cache folder for the connected badge's photos must be gone once they are deleted.
        val cached = MediaCache.mediaDir(activity, activity.mediaCacheKey(), 1)
        click(R.id.tabPersonalMedia)
        // A long click enters multi-select with item 1 selected. Tapping 3 adds it, and the delete
        // cell asks for confirmation.
        assertTrue(cell(R.id.homeBuiltinGrid, 1L).performLongClick())
        tap(R.id.homeBuiltinGrid, 3L)
        tap(R.id.homeBuiltinGrid, "delete")
        confirm()
        // Only item 2 is left among the badge's own media.
        assertEquals(listOf(2L), badge.media.filter { !it.isBuiltin }.map { it.id })
        waitFor { view(R.id.homeBuiltinGrid).findViewWithTag<View>(1L) == null }
        waitFor { !cached.exists() }
        click(R.id.tabBuiltinMedia)
        // Built-ins cannot enter multi-select: the long click only shows a toast, and no built-in
        // is removed.
        cell(R.id.homeBuiltinGrid, builtins[0].id).performLongClick()
        assertEquals(str(R.string.m_built_media_can_t_be), toast())
        assertEquals(builtins.size, badge.media.count { it.isBuiltin })
    }

    @Test
    fun loopSyncsVideosInOrderAndGroupsAreSavedAppliedAndDeleted() {
        start(MediaItem(1, 2), MediaItem(2, 2), MediaItem(3, 2))
        click(R.id.tabLoopVideoMedia)
        // Tap order is loop order: 3, 1, 2.
        listOf(3L, 1L, 2L).forEach { tap(R.id.startupGrid, it) }
        click(R.id.btnSyncSequence)
        assertEquals(listOf(3L, 1L, 2L), badge.playing)
        assertEquals(str(R.string.mf_synced_1_s, str(R.string.m_custom_loop)), toast())
        // Drive keeps all three entries. Tapping slot0 drops the first entry, so Park and City
        // each hold two.
        saveGroup("Drive")
        tap(R.id.sequenceSlotGrid, "slot0")
        saveGroup("Park")
        saveGroup("City")
        // Each row's text is cut before its delete label, so only the name and the count remain.
        assertEquals(listOf("Drive (3)", "Park (2)", "City (2)"), groupRows().map { text(it).substringBefore(" " + str(R.string.m_delete)) })
        badge.playing = emptyList()
        // Applying Drive sends its order again, and the toast names the group in corner brackets.
        groupRows()[0].findViewWithTag<View>("apply").performClick().also { idle(400) }
        assertEquals(listOf(3L, 1L, 2L), badge.playing)
        assertEquals(str(R.string.mf_synced_1_s, "\u300cDrive\u300d"), toast())
        // The confirmed delete of Park persists, so the relaunched activity lists only Drive and
        // City.
        groupRows()[1].findViewWithTag<View>("delete").performClick()
        confirm()
        activity = launch()
        assertEquals(listOf("Drive", "City"), groupRows().map { text(it).substringBefore(" (") })
        (0 until 5).forEach { tap(R.id.sequenceSlotGrid, "slot$it") }
        // Once every slot has been tapped, the sequence no longer holds 1 to 5 entries, so the
        // sync is refused.
        click(R.id.btnSyncSequence)
        assertEquals(str(R.string.err_loop_needs_1_5), toast())
        // Six entries are refused too, and the badge keeps playing 3, 1, 2.
        runBlocking { activity.syncLoop(List(6) { 1L }, null) }
        assertEquals(str(R.string.err_loop_needs_1_5), toast())
        assertEquals(listOf(3L, 1L, 2L), badge.playing)
    }

    @Test
    fun motionBindingsAndSettingsReachTheBadgeAndShowAfterReload() {
        start(MediaItem(1, 2))
        // Tapping a slot selects it, and the next media tap binds that media to it on the badge.
        tap(R.id.dynamicSlotGrid, "action1")
        tap(R.id.dynamicMediaGrid, builtins[1].id)
        assertEquals(builtins[1].sdId, badge.bindings[1])
        tap(R.id.dynamicSlotGrid, "action2")
        click(R.id.tabDynamicVideoMedia)
        tap(R.id.dynamicMediaGrid, 1L)
        assertEquals(1L, badge.bindings[2])
        // A new activity on the live link (a turn of the phone) loads the pages itself.
        activity = launch()
        // The reloaded slot labels show the bound media, as mediaIdLabel for a built-in and as the
        // video label plus id for a video.
        waitFor { text(cell(R.id.dynamicSlotGrid, "action1")).contains(activity.mediaIdLabel(builtins[1].id)) }
        assertTrue(text(cell(R.id.dynamicSlotGrid, "action2")).contains(str(R.string.m_vid) + " 1"))
        // A long click clears the binding to 0, and the toast names the slot, which is brake for
        // action1.
        cell(R.id.dynamicSlotGrid, "action1").performLongClick().also { idle(400) }
        assertEquals(0L, badge.bindings[1])
        assertEquals(str(R.string.mf_cleared_u300c_1_s_u300d, str(R.string.m_brake)), toast())
        tap(R.id.dynamicSlotGrid, "trigger2")
        assertEquals(2, badge.lastTrigger)
        click(R.id.btnMotionSens)
        // Row 4 of the sensitivity list sets level 5, the highest, and the hint says so.
        choose(4)
        assertEquals(5, badge.motionSens)
        assertTrue(text(view(R.id.txtMotionSensHint)).startsWith(str(R.string.motion_sens_highest)))
        click(R.id.btnLoopImageSec)
        // The row is looked up by value, so the check does not depend on where 10 sits in
        // loopImageSecOptions.
        choose(Protocol.loopImageSecOptions.indexOf(10))
        assertEquals(10, badge.loopImageSec)
        assertEquals(str(R.string.loop_image_dwell_value, 10), text(view(R.id.txtLoopImageHint)))
    }

    @Test
    fun staticHoldPinsAPickedMediaAndReleasesIt() {
        start()
        val sw = view(R.id.switchStaticHold) as Switch
        click(R.id.switchStaticHold)
        // With no hold slot picked, the switch refuses with a toast and stays off.
        assertEquals(str(R.string.static_hold_need_slot), toast())
        assertFalse(sw.isChecked)
        // holdSlot selects the hold target, and the next media tap picks builtins[4].
        click(R.id.holdSlot)
        tap(R.id.dynamicMediaGrid, builtins[4].id)
        // Turning the switch on pins that media on the badge; turning it off releases it and shows
        // a toast.
        click(R.id.switchStaticHold)
        assertTrue(badge.holdEnabled)
        assertEquals(builtins[4].sdId, badge.holdId)
        assertTrue(sw.isChecked)
        assertEquals(str(R.string.static_hold_hint_on), text(view(R.id.txtHoldHint)))
        click(R.id.switchStaticHold)
        assertFalse(badge.holdEnabled)
        assertFalse(sw.isChecked)
        assertEquals(str(R.string.static_hold_off_toast), toast())
    }

    @Test
    fun refusedWritesKeepThePreviousStateAndSaySo() {
        start(MediaItem(1, 2))
        // This first binds builtins[0] to slot 0 while writes still go through.
        tap(R.id.dynamicMediaGrid, builtins[0].id)
        badge.refuseWrites = true
        tap(R.id.dynamicMediaGrid, builtins[1].id)
        // The refused binding write leaves slot 0 and its label on builtins[0], with a toast that
        // points at the firmware.
        assertEquals(str(R.string.m_motion_binding_failed_check_firmware), toast())
        assertEquals(builtins[0].sdId, badge.bindings[0])
        assertTrue(text(cell(R.id.dynamicSlotGrid, "action0")).contains(activity.mediaIdLabel(builtins[0].id)))
        click(R.id.btnMotionSens)
        choose(0)
        // After the refused sensitivity write, the badge keeps MOTION_SENS_DEFAULT and the hint
        // stays on the standard text.
        assertEquals(str(R.string.m_sync_failed), toast())
        assertEquals(Protocol.MOTION_SENS_DEFAULT, badge.motionSens)
        assertTrue(text(view(R.id.txtMotionSensHint)).startsWith(str(R.string.motion_sens_std)))
        // The hold write goes without response, so the badge can only drop it; the read-back turns the switch off.
        click(R.id.holdSlot)
        tap(R.id.dynamicMediaGrid, builtins[1].id)
        click(R.id.switchStaticHold)
        assertFalse(badge.holdEnabled)
        assertFalse((view(R.id.switchStaticHold) as Switch).isChecked)
        click(R.id.tabLoopVideoMedia)
        tap(R.id.startupGrid, 1L)
        click(R.id.btnSyncSequence)
        // A refused loop sync shows a toast and leaves the badge playing nothing.
        assertEquals(str(R.string.m_sync_failed), toast())
        assertEquals(emptyList<Long>(), badge.playing)
        badge.refuseWrites = false
    }
}
