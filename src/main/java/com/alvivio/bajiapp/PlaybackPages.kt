/*
 * Extension functions on MainActivity for the motion and loop pages. They cover the four
 * motion-action bindings, the static hold slot, motion sensitivity and photo dwell, and the
 * five-slot loop with its saved groups. setupPlaybackPages wires the controls once; the render
 * functions rebuild views from pagesState, and the load functions read the badge over BLE before
 * rendering. Binding set and clear commands are read back afterwards, so the slots show what the
 * badge reports rather than what was sent. Loop slots are saved to LoopGroupStore's draft after
 * every change.
 */
package com.alvivio.bajiapp

import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.MainActivity.LoopGroup
import com.alvivio.bajiapp.PagesState.Companion.HOLD_TARGET
import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.media.BuiltinMedia
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Labels indexed by action number 0..3; the same index is sent to the badge in binding commands.
 */
private val ACTION_NAMES = intArrayOf(R.string.m_acceleration, R.string.m_brake, R.string.m_left, R.string.m_right)
/**
 * Indexed by motionSens minus 1. For example, motionSens 3 picks motion_sens_std.
 */
internal val SENS_NAMES = intArrayOf(R.string.motion_sens_lowest, R.string.motion_sens_low, R.string.motion_sens_std,
    R.string.motion_sens_high, R.string.motion_sens_highest)

internal fun MainActivity.setupPlaybackPages() {
    val s = pagesState
    setupMediaTabs(1, listOf(R.id.tabDynamicBuiltinMedia, R.id.tabDynamicPersonalMedia, R.id.tabDynamicVideoMedia)) { renderDynamic() }
    setupMediaTabs(2, listOf(R.id.tabLoopBuiltinMedia, R.id.tabLoopPersonalMedia, R.id.tabLoopVideoMedia)) { renderLoop() }
    findViewById<TextView>(R.id.btnMotionSens).setOnClickListener {
        // The dialog pre-checks motionSens - 1, and the picked index selects from
        // Protocol.motionSensOptions, so that list is ordered like SENS_NAMES.
        pickOption(R.string.motion_sens, SENS_NAMES.map(::getString), motionSens - 1) { motionSensCommand(Protocol.motionSensOptions[it]) }
    }
    findViewById<TextView>(R.id.btnLoopImageSec).setOnClickListener {
        val options = Protocol.loopImageSecOptions
        // -1 leaves no option checked. After the command, the device info is read again to refresh
        // the dwell hint.
        pickOption(R.string.loop_image_dwell, options.map { getString(R.string.loop_image_dwell_value, it) }, -1) {
            loopImageSecCommand(options[it])
            loadMotionSettings()
        }
    }
    // Tapping the hold slot makes the next media-grid tap fill the hold instead of an action.
    findViewById<View>(R.id.holdSlot).setOnClickListener { s.target = HOLD_TARGET; renderDynamicSlots() }
    val hold = findViewById<Switch>(R.id.switchStaticHold)
    hold.setOnClickListener {
        val id = s.holdId
        // Switching hold on with no media picked is refused, and renderStaticHold resets the
        // switch from staticHoldEnabled. Any other change is sent with the current id, which may
        // be null.
        if (hold.isChecked && id == null) {
            toast(getString(R.string.static_hold_need_slot))
            renderStaticHold()
        } else lifecycleScope.launch { setHoldEnabled(hold.isChecked, id) }
    }
    findViewById<TextView>(R.id.btnSyncSequence).setOnClickListener {
        // Empty slots are dropped, so the filled ones go in slot order. With none filled, the
        // count is outside 1 to 5 and syncLoop shows its error toast.
        lifecycleScope.launch { syncLoop(s.slots.filterNotNull(), null) }
    }
    findViewById<TextView>(R.id.btnSavePreset).setOnClickListener { savePresetDialog() }
}

private fun MainActivity.pickOption(title: Int, labels: List<String>, checked: Int, onPick: suspend (Int) -> Unit) {
    // The dialog closes on the first pick, and onPick runs in lifecycleScope so it can send
    // suspending commands; which is the label index.
    AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(labels.toTypedArray(), checked) { d, which ->
        d.dismiss()
        lifecycleScope.launch { onPick(which) }
    }.show()
}

// ---- Motion bindings

internal fun MainActivity.renderDynamic() {
    val s = pagesState
    renderDynamicSlots()
    // With an action as target, a tap binds the item to it, turning the app id into the badge's id
    // with BuiltinMedia.deviceId. With the hold target, the item becomes the hold media.
    fillMediaGrid(findViewById(R.id.dynamicMediaGrid), s.tabs[1], { posterOf(it.id) }, { item ->
        if (s.target != HOLD_TARGET) lifecycleScope.launch { sendAction(s.target, Protocol.setDynamicBinding(s.target, BuiltinMedia.deviceId(item.id))) }
        else {
            s.holdId = item.id
            // The new hold is sent to the badge at once only while hold is enabled; otherwise it
            // is only shown.
            if (staticHoldEnabled) lifecycleScope.launch { setHoldEnabled(true, item.id) } else renderStaticHold()
        }
    })
}

/** The four action slots, and the hold slot's mark when it is the pick target. */
private fun MainActivity.renderDynamicSlots() {
    val s = pagesState
    val slots = findViewById<GridLayout>(R.id.dynamicSlotGrid)
    // The slots are rebuilt on every call, and the current target action gets the card_stroke
    // background.
    slots.removeAllViews()
    ACTION_NAMES.forEachIndexed { i, name ->
        val id = s.bindings[i]
        slots.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            tag = "action$i"
            if (i == s.target) setBackgroundColor(color(R.color.card_stroke))
            // A binding of 0 shows a dash; any other id shows mediaIdLabel.
            addView(textCell(getString(name) + ": " + if (id == 0L) getString(R.string.symbol_dash) else mediaIdLabel(id), null))
            // The preview cell triggers the action's binding on the badge without changing it.
            addView(textCell(getString(R.string.preview), "trigger$i") { lifecycleScope.launch { sendAction(i, Protocol.triggerDynamicBinding(i)) } })
            // A tap only moves the target; a long press sends a clear for that action.
            setOnClickListener { s.target = i; renderDynamicSlots() }
            setOnLongClickListener { lifecycleScope.launch { sendAction(i, Protocol.clearDynamicBinding(i)) }; true }
        })
    }
    // The hold slot gets the same highlight when HOLD_TARGET is the target, and bg2 otherwise.
    findViewById<View>(R.id.holdSlot).setBackgroundColor(color(if (s.target == HOLD_TARGET) R.color.card_stroke else R.color.bg2))
}

/** Sends a set, clear or trigger command for [action]; set and clear are read back from the badge. */
private suspend fun MainActivity.sendAction(action: Int, command: ByteArray) {
    // The first command byte is the opcode. It picks the failure text and decides whether to read
    // the bindings back.
    val op = command[0]
    val name = getString(ACTION_NAMES[action])
    if (!ble.writeChar(Protocol.CHAR_DYNAMIC_BINDING, command, false)) {
        return toast(getString(if (op == Protocol.DYNAMIC_CMD_CLEAR) R.string.m_clear_failed_make_sure_device else R.string.m_motion_binding_failed_check_firmware))
    }
    // A trigger test changes no stored binding, so it is not read back.
    if (op == Protocol.DYNAMIC_CMD_TRIGGER_TEST) return
    // When the read-back fails, the slots are redrawn with the old bindings and no result toast is
    // shown.
    if (!loadBindings()) return renderDynamicSlots()
    val set = op == Protocol.DYNAMIC_CMD_SET
    toast(when {
        // Compares what was asked with what the badge reports: a set that reads back 0, or a clear
        // that reads back non-zero, gives the mismatch toast. For example, a set on action 2 that
        // reads bindings[2] == 0 has set = true and bound = false, so they differ.
        set != (pagesState.bindings[action] != 0L) -> getString(R.string.m_binding_sent_but_device_did)
        set -> getString(R.string.mf_bound_u300c_1_s_u300d, name)
        else -> getString(R.string.mf_cleared_u300c_1_s_u300d, name)
    })
    renderDynamicSlots()
}

/** Reads the four bindings (as app ids); false when the badge's answer can't be read. */
internal suspend fun MainActivity.loadBindings(): Boolean {
    // A failed read or a null parse result both leave ids null.
    val ids = ble.readChar(Protocol.CHAR_DYNAMIC_BINDING)?.let(Protocol::parseDynamicBindings)
    if (ids == null) {
        // The warning appears only while connected, so a load while disconnected stays silent.
        if (ble.isConnected) toast(getString(R.string.m_could_not_read_motion_bindings))
        return false
    }
    // The badge's ids are turned into app ids, so they match MediaItem ids, mediaIdLabel and
    // posterOf.
    pagesState.bindings = ids.map(BuiltinMedia::appId)
    return true
}

/** Motion sensitivity and photo dwell as the badge's device info reports them. */
internal suspend fun MainActivity.loadMotionSettings() {
    // The bytes are parsed as JSON. A failed read or invalid JSON returns without changing
    // anything.
    val json = ble.readChar(Protocol.CHAR_DEVICE_INFO)?.let { runCatching { JSONObject(String(it)) }.getOrNull() } ?: return
    // A missing motionSens keeps the current value, and any value is clamped to 1..5; for example,
    // 7 becomes 5 and 0 becomes 1.
    motionSens = json.optInt("motionSens", motionSens).coerceIn(1, 5)
    // A missing, zero or negative loopImageSec shows the unsupported hint.
    val sec = json.optInt("loopImageSec", 0)
    findViewById<TextView>(R.id.txtLoopImageHint).text =
        if (sec > 0) getString(R.string.loop_image_dwell_value, sec) else getString(R.string.loop_image_dwell_unsupported)
    renderMotionSens()
}

internal fun MainActivity.renderMotionSens() {
    // The index is clamped to 0..4 so an out-of-range motionSens still finds a label. Levels 1–2
    // share the low hint, 3 has the standard one, and 4 and above the high one.
    findViewById<TextView>(R.id.txtMotionSensHint).text = getString(SENS_NAMES[(motionSens - 1).coerceIn(0, 4)]) + " — " + getString(when {
        motionSens <= 2 -> R.string.motion_sens_hint_low
        motionSens == 3 -> R.string.motion_sens_hint_std
        else -> R.string.motion_sens_hint_high
    })
}

// ---- Static hold

internal fun MainActivity.renderStaticHold() {
    val s = pagesState
    val id = s.holdId
    findViewById<Switch>(R.id.switchStaticHold).isChecked = staticHoldEnabled
    findViewById<TextView>(R.id.txtHoldSubtitle).setText(if (staticHoldEnabled) R.string.static_hold_subtitle_on else R.string.static_hold_subtitle_off)
    findViewById<TextView>(R.id.txtHoldSlotHint).text = id?.let(::mediaIdLabel) ?: getString(R.string.m_add)
    // The checks run in priority order: unsupported comes before disconnected, which comes before
    // enabled, then no media, then ready.
    findViewById<TextView>(R.id.txtHoldHint).setText(when {
        !s.holdSupported -> R.string.static_hold_hint_unsupported
        !ble.isConnected -> R.string.static_hold_hint_disconnected
        staticHoldEnabled -> R.string.static_hold_hint_on
        id == null -> R.string.static_hold_hint_empty
        else -> R.string.static_hold_hint_ready
    })
    val image = findViewById<ImageView>(R.id.imgHoldSlot)
    // The image is cleared first, so a removed or changed hold doesn't keep showing the old poster
    // while the new one loads.
    image.setImageDrawable(null)
    if (id != null) loadPoster(image) { posterOf(id) }
}

internal suspend fun MainActivity.loadStaticHold() {
    val hold = ble.readChar(Protocol.CHAR_STATIC_HOLD)?.let(Protocol::parseStaticHold)
    // A hold that can't be read or parsed marks the feature unsupported only while connected;
    // while disconnected it counts as supported.
    pagesState.holdSupported = hold != null || !ble.isConnected
    if (hold != null) {
        staticHoldEnabled = hold.first
        // A badge id of 0 keeps the current pick; any other id is turned into an app id.
        if (hold.second != 0L) pagesState.holdId = BuiltinMedia.appId(hold.second)
    }
    renderStaticHold()
}

// ---- Loop sequence and groups

internal fun MainActivity.renderLoop() {
    val s = pagesState
    renderLoopSlots()
    // A tap on a video fills the first empty slot and saves the draft. Photos are refused, and so
    // is any tap when all five slots hold ids.
    fillMediaGrid(findViewById(R.id.startupGrid), s.tabs[2], { posterOf(it.id) }, { item ->
        val free = s.slots.indexOfFirst { it == null }
        when {
            !item.isVideo -> toast(getString(R.string.m_only_videos_can_be_played))
            free < 0 -> toast(getString(R.string.m_all_5_loop_slots_full))
            else -> {
                s.slots[free] = item.id
                LoopGroupStore.saveDraft(this, s.slots)
                renderLoopSlots()
            }
        }
    })
    renderLoopGroups()
}

/** The five loop slots (a tap empties one) and the summary of slots and the playing loop. */
private fun MainActivity.renderLoopSlots() {
    val s = pagesState
    val grid = findViewById<GridLayout>(R.id.sequenceSlotGrid)
    grid.removeAllViews()
    s.slots.forEachIndexed { i, id ->
        grid.addView(textCell("${i + 1}\n" + (id?.let(::mediaIdLabel) ?: getString(R.string.symbol_dash)), "slot$i") {
            // Tapping a slot empties it and leaves a gap, since later slots don't shift; the next
            // grid tap fills the first gap.
            s.slots[i] = null
            LoopGroupStore.saveDraft(this, s.slots)
            renderLoopSlots()
        })
    }
    // Counts the filled slots; for example, three ids and two nulls give 3.
    val summary = getString(R.string.mf_loop_slots_1_s_5, s.slots.count { it != null }.toString())
    // The playing-loop line appears only while currentLoopIds is non-empty. It shows the group
    // name, or the custom-loop label when currentLoopGroupName is null.
    findViewById<TextView>(R.id.txtSequenceSummary).text = if (currentLoopIds.isEmpty()) summary
        else summary + "\n" + getString(R.string.mf_loop_group_1_s, currentLoopGroupName ?: getString(R.string.m_custom_loop))
}

/** Sends [ids] as the badge's loop; Protocol.selectVideoSequence refuses other than 1 to 5 (err_loop_needs_1_5). */
internal suspend fun MainActivity.syncLoop(ids: List<Long>, groupName: String?) {
    // Only IllegalArgumentException becomes a toast, and it skips the redraw; any other exception
    // propagates to the calling coroutine.
    try { syncIds(ids, groupName) } catch (e: IllegalArgumentException) { return toast(localizeError(e)) }
    renderLoopSlots()
}

private fun MainActivity.renderLoopGroups() {
    val list = findViewById<LinearLayout>(R.id.loopGroupList)
    list.removeAllViews()
    // The groups are read from LoopGroupStore again on every render.
    val groups = LoopGroupStore.load(this)
    if (groups.isEmpty()) list.addView(textCell(getString(R.string.m_no_saved_loop_groups_yet), null))
    groups.forEach { g ->
        list.addView(LinearLayout(this).apply {
            // The group key tags the row.
            tag = g.key
            addView(textCell("${g.name} (${g.ids.size})", "apply") {
                // Applying a group overwrites all five slots and nulls those past its ids; for
                // example, a 3-id group leaves slots 3 and 4 empty. The draft is saved before the
                // loop is synced.
                pagesState.slots.indices.forEach { pagesState.slots[it] = g.ids.getOrNull(it) }
                LoopGroupStore.saveDraft(this@renderLoopGroups, pagesState.slots)
                renderLoopSlots()
                lifecycleScope.launch { syncLoop(g.ids, g.name) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(textCell(getString(R.string.m_delete), "delete") { confirmDeleteGroup(g) })
        })
    }
}

private fun MainActivity.savePresetDialog() {
    val ids = pagesState.slots.filterNotNull()
    // Only filled slots are saved, in slot order, so gaps are closed up.
    if (ids.isEmpty()) return toast(getString(R.string.m_pick_loop_media_first))
    val input = EditText(this).apply { setHint(R.string.save_group) }
    AlertDialog.Builder(this).setTitle(R.string.save_group).setView(input).setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.m_save) { _, _ ->
            val groups = LoopGroupStore.load(this)
            // A blank name becomes a numbered name one past the group count read at save time; for
            // example, 2 saved groups give group 3.
            val name = input.text.toString().trim().ifEmpty { getString(R.string.mf_group_1_s, (groups.size + 1).toString()) }
            // The key is the first 8 characters of a random UUID, and the group is appended to
            // those loaded when Save was pressed.
            LoopGroupStore.save(this, groups + LoopGroup(UUID.randomUUID().toString().take(8), name, ids))
            toast(getString(R.string.m_loop_group_saved))
            renderLoopGroups()
        }.show()
}

private fun MainActivity.confirmDeleteGroup(g: LoopGroup) {
    AlertDialog.Builder(this).setTitle(R.string.m_delete_loop_group).setMessage(R.string.m_deleting_loop_group_won_t)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.m_delete) { _, _ ->
            LoopGroupStore.save(this, LoopGroupStore.load(this).filter { it.key != g.key })
            toast(getString(R.string.mf_deleted_1_s, g.name))
            renderLoopGroups()
        }.show()
}
