/*
 * Extension functions on MainActivity that build the media grids and the home preview, and that
 * load or delete the badge's media. setupPages runs once: it restores the loop draft and wires the
 * tabs, then calls renderPages for the first time. loadPagesFromBadge reads the media list over
 * BLE into pagesState.media, passes the listed ids to the cache, then reads bindings, hold and
 * motion settings and redraws every page. fillMediaGrid serves the home, motion and loop pages
 * alike; it rebuilds cells from tabEntries and fetches posters off the main thread. On the home
 * grid a tap goes to the badge and the preview, and a long press starts a select mode whose
 * selection confirmDeleteMedia deletes.
 */
package com.alvivio.bajiapp

import android.graphics.Bitmap
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.ble.Protocol
import com.alvivio.bajiapp.media.BuiltinMedia
import com.alvivio.bajiapp.media.MediaCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Entries of media tab [tab]: 0 the built-in clips, 1 the badge's photos, 2 its videos. */
internal fun MainActivity.tabEntries(tab: Int): List<Protocol.MediaItem> =
    if (tab == 0) BuiltinMedia.items.map { Protocol.MediaItem(it.id, 2) }
    else pagesState.media.filter { !it.isBuiltin && it.isVideo == (tab == 2) }

/**
 * A built-in id takes its poster from dynamicBuiltinPoster. Any other id, or a built-in one whose
 * poster is null, falls back to the cache of the connected badge's key.
 */
internal fun MainActivity.posterOf(id: Long): Bitmap? =
    BuiltinMedia.item(id)?.let { dynamicBuiltinPoster(it) } ?: MediaCache.posterBitmap(this, mediaCacheKey(), id)

internal fun MainActivity.color(res: Int) = ContextCompat.getColor(this, res)

/** A plain text cell of a grid or list; [tag] finds it again. */
internal fun MainActivity.textCell(text: CharSequence, tag: Any?, onTap: (() -> Unit)? = null) = TextView(this).apply {
    this.text = text
    this.tag = tag
    setTextColor(color(R.color.fg))
    // setPadding takes raw pixels, so the padding is 16 px whatever the screen density.
    setPadding(16, 16, 16, 16)
    // The click listener is attached only when onTap is given.
    onTap?.let { f -> setOnClickListener { f() } }
}

/** Sets [view]'s poster from [load], read off the main thread. */
internal fun MainActivity.loadPoster(view: ImageView, load: () -> Bitmap?) {
    // The bitmap is produced on the IO dispatcher and set back in lifecycleScope on the main
    // thread. A null bitmap leaves the view unchanged, and the job ends with the activity's
    // lifecycle.
    lifecycleScope.launch { withContext(Dispatchers.IO) { load() }?.let(view::setImageBitmap) }
}

/** Wires three tab views to slot [which] of pagesState.tabs; [render] redraws their grid. */
internal fun MainActivity.setupMediaTabs(which: Int, ids: List<Int>, render: () -> Unit) {
    val views = ids.map { findViewById<TextView>(it) }
    // Colours the view whose index equals pagesState.tabs[which] term_green and the rest dim. For
    // example, tabs[1] = 2 highlights the third view of the motion page.
    fun mark() = views.forEachIndexed { i, v -> v.setTextColor(color(if (i == pagesState.tabs[which]) R.color.term_green else R.color.dim)) }
    views.forEachIndexed { i, v ->
        v.setOnClickListener { pagesState.tabs[which] = i; mark(); render() }
    }
    // The first marking shows whatever tab is already stored, which is 0 in a fresh PagesState.
    mark()
}

/** Fills [grid] with a cell per entry of tab [tab] (poster and label, tagged with the id). */
internal fun MainActivity.fillMediaGrid(
    grid: GridLayout,
    tab: Int,
    poster: (Protocol.MediaItem) -> Bitmap?,
    onTap: (Protocol.MediaItem) -> Unit,
    onLong: ((Protocol.MediaItem) -> Unit)? = null,
) {
    // Every call starts from an empty grid, so cells a caller adds (the select-mode buttons) must
    // be added after this returns.
    grid.removeAllViews()
    val entries = tabEntries(tab)
    // An empty tab gets a single hint cell. The checks run in order: the connect hint while
    // disconnected, otherwise no photos for tab 1 and no videos for any other tab.
    if (entries.isEmpty()) grid.addView(textCell(getString(when {
        !ble.isConnected -> R.string.m_connect_device_read_media_library
        tab == 1 -> R.string.m_no_photos_yet
        else -> R.string.m_no_videos_yet
    }), null))
    // 96 dp converted to pixels. For example, density 2.0 gives 192 px square posters.
    val side = (96 * resources.displayMetrics.density).toInt()
    entries.forEach { item ->
        val image = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; layoutParams = LinearLayout.LayoutParams(side, side) }
        grid.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The id tag lets renderHome find this cell with findViewWithTag to highlight it when
            // selected.
            tag = item.id
            setPadding(6, 6, 6, 6)
            addView(image)
            addView(textCell(mediaIdLabel(item.id), null))
            setOnClickListener { onTap(item) }
            // Returning true consumes the long press, so no click follows it.
            onLong?.let { f -> setOnLongClickListener { f(item); true } }
        })
        // Each poster loads in its own coroutine, so the cells appear first with empty images.
        loadPoster(image) { poster(item) }
    }
}

internal fun MainActivity.setupPages() {
    // The saved loop draft is read into pagesState.slots before any render, so the first
    // renderLoop shows it.
    LoopGroupStore.loadDraft(this, pagesState.slots)
    // A home tab switch ends select mode but leaves pagesState.selected as is; onHomeLongPress
    // clears it when select mode starts again.
    setupMediaTabs(0, listOf(R.id.tabBuiltinMedia, R.id.tabPersonalMedia, R.id.tabVideoMedia)) {
        pagesState.selectMode = false
        renderHome()
    }
    setupPlaybackPages()
    // The first preview is a single still (large is false) from the first built-in video, with no
    // fallback still.
    showPreview(false, { homeBuiltinFirstVideo(BuiltinMedia.items) }, { null })
    renderPages()
}

/**
 * Redraws every page from pagesState only; nothing here reads the badge.
 */
internal fun MainActivity.renderPages() {
    renderHome()
    renderDynamic()
    renderStaticHold()
    renderMotionSens()
    renderLoop()
}

/** Reads the badge's media list, bindings, hold and motion settings, and redraws the pages. */
internal suspend fun MainActivity.loadPagesFromBadge() {
    // A failed read keeps the previous media list and cache and only shows a toast. The bindings,
    // hold and motion reads still follow.
    val raw = ble.readChar(Protocol.CHAR_MEDIA_LIST)
    if (raw == null) toast(getString(R.string.m_couldn_t_load_media_library)) else {
        val items = Protocol.parseMediaList(raw)
        pagesState.media = items
        android.util.Log.i("baji", "media: " + items.joinToString(",", transform = MediaOrderIdFormatter))
        // The cache key is taken on the calling context. MediaCache.prune then gets the set of ids
        // the badge now lists.
        val key = mediaCacheKey()
        withContext(Dispatchers.IO) { MediaCache.prune(this@loadPagesFromBadge, key, items.mapTo(HashSet()) { it.id }) }
    }
    // The three reads run one after another, and renderPages runs once at the end so the pages are
    // drawn with all their results.
    loadBindings()
    loadStaticHold()
    loadMotionSettings()
    renderPages()
}

/** Plays a clip in imgHomePreview ([large]: the frame loop, else one still), or shows [still]. */
internal fun MainActivity.showPreview(large: Boolean, file: () -> File?, still: () -> Bitmap?) {
    val view = findViewById<ImageView>(R.id.imgHomePreview)
    // The previous preview job is cancelled first, so only one job writes to the view; a new tap
    // replaces a running loop.
    pagesState.previewJob?.cancel()
    pagesState.previewJob = lifecycleScope.launch {
        // The clip is looked up on IO. Without a clip, the still is loaded on IO instead, and a
        // null still leaves the old image in place.
        val clip = withContext(Dispatchers.IO) { file() }
        if (clip != null) startBmjpPlaybackLoop(large, view, clip, this@showPreview)
        else withContext(Dispatchers.IO) { still() }?.let(view::setImageBitmap)
    }
}

internal fun MainActivity.renderHome() {
    val s = pagesState
    val grid = findViewById<GridLayout>(R.id.homeBuiltinGrid)
    // A built-in entry uses the second value of homeBuiltinLoaded. It falls back to posterOf when
    // that value is null or the id isn't built in.
    fillMediaGrid(grid, s.tabs[0], { item -> BuiltinMedia.item(item.id)?.let { homeBuiltinLoaded(it).second } ?: posterOf(item.id) },
        ::onHomeTap, ::onHomeLongPress)
    // Outside select mode the grid holds only the media cells.
    if (!s.selectMode) return
    // Selected ids that have no cell in the current tab are skipped.
    s.selected.forEach { grid.findViewWithTag<View>(it)?.setBackgroundColor(color(R.color.term_green)) }
    // The delete and cancel cells are inserted at positions 0 and 1, ahead of the media. The count
    // covers every selected id, including ids not shown in this tab.
    grid.addView(textCell(getString(R.string.mf_delete_selected_1_s, s.selected.size.toString()), "delete") { confirmDeleteMedia() }, 0)
    grid.addView(textCell(getString(R.string.cancel), "cancel") { s.selectMode = false; renderHome() }, 1)
}

/** A tap shows the item on the badge (the latest tap wins) and in the preview; in select mode it toggles it. */
private fun MainActivity.onHomeTap(item: Protocol.MediaItem) {
    val s = pagesState
    if (s.selectMode) {
        // remove returns false when the id wasn't selected, and then it is added, so each tap
        // toggles the item.
        if (!s.selected.remove(item.id)) s.selected += item.id
        return renderHome()
    }
    // Every tap outside select mode bumps mediaSelectToken and passes the new value to the send. A
    // send that still holds an older token can therefore tell a later tap has replaced it.
    val token = ++mediaSelectToken
    val builtin = BuiltinMedia.item(item.id)
    // A built-in item previews the first value of homeBuiltinLoaded with no still. A library item
    // previews its cached video file, or its poster when no video is cached.
    if (builtin != null) {
        lifecycleScope.launch { mediaSelectCard(builtin, token) }
        showPreview(true, { homeBuiltinLoaded(builtin).first }, { null })
    } else {
        lifecycleScope.launch(block = HomeLibraryCardSelectMedia(this, item, token))
        showPreview(true, { MediaCache.cachedVideoFile(this, mediaCacheKey(), item.id) }, { posterOf(item.id) })
    }
}

private fun MainActivity.onHomeLongPress(item: Protocol.MediaItem) {
    // Built-in items can't be deleted, so for them the long press only shows a toast.
    if (item.isBuiltin) return toast(getString(R.string.m_built_media_can_t_be))
    pagesState.selectMode = true
    // Starting select mode discards any earlier selection and selects just the pressed item.
    pagesState.selected.clear()
    pagesState.selected += item.id
    toast(getString(R.string.m_multi_select_delete_mode))
    renderHome()
}

private fun MainActivity.confirmDeleteMedia() {
    // Selected ids that are not in pagesState.media are dropped, and when none remain no dialog
    // opens.
    val items = pagesState.media.filter { it.id in pagesState.selected }
    if (items.isEmpty()) return
    AlertDialog.Builder(this).setTitle(R.string.m_delete_selected)
        .setMessage(getString(R.string.mf_will_delete_1_s_from, items.joinToString(", ", transform = MediaIdTransform)))
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.m_delete) { _, _ -> lifecycleScope.launch { deleteMedia(items.map { it.id }) } }
        .show()
}

/** Deletes [ids] on the badge, then from the cache, and reloads the list. */
internal suspend fun MainActivity.deleteMedia(ids: List<Long>) {
    // The badge delete runs first. When its write fails, the cache, the selection and select mode
    // are all left as they were.
    if (!ble.writeChar(Protocol.CHAR_MEDIA_DELETE, Protocol.deleteMedia(ids), false)) {
        return toast(getString(R.string.m_delete_failed))
    }
    val key = mediaCacheKey()
    // The cache entries are removed only after the badge accepted the delete. Select mode then
    // ends and loadStartupMedia(true) reloads the list.
    withContext(Dispatchers.IO) { MediaCache.delete(this@deleteMedia, key, ids) }
    pagesState.selectMode = false
    pagesState.selected.clear()
    toast(getString(R.string.mf_deleted_1_s_items, ids.size.toString()))
    loadStartupMedia(true)
}
