/*
 * Builds the subtitle compose dialog as a view tree made in code around one mutable MarqueeItem.
 * Each control writes into that item through a helper listener that is handed the item and usually
 * the preview, and most changes redraw the preview with refreshMarqueePreview. Send and a tap on a
 * saved subtitle both dismiss the dialog and hand an item to runGuarded, so the busy check
 * applies. MarqueeStore gets the new subtitle first, with any older entry of the same text
 * removed.
 */
package com.alvivio.bajiapp

import android.content.DialogInterface
import android.graphics.Color
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.alvivio.bajiapp.media.MarqueeEffect
import com.alvivio.bajiapp.media.MarqueeItem
import com.alvivio.bajiapp.media.MarqueeMode
import com.alvivio.bajiapp.media.MarqueeStore
import kotlinx.coroutines.launch

private val MARQUEE_PALETTE = listOf("#FFFFFF", "#FF3B30", "#FFCC00", "#34C759", "#0A84FF", "#000000")

/**
 * The subtitle compose dialog, built in code (it has no layout): preview, text, font size, speed,
 * text and background colours, mode, effect, and the saved subtitles (a tap sends one again).
 * Send saves the subtitle to MarqueeStore and sends it; an empty text only shows a hint.
 */
internal fun MainActivity.showMarqueeDialog() {
    val item = MarqueeItem()
    val dp = resources.displayMetrics.density
    // Sizes are written in dp and scaled by the display density: 16 dp on a density-2.0 screen
    // gives 32 px.
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding((16 * dp).toInt(), 0, (16 * dp).toInt(), 0) }
    fun label(res: Int) = box.addView(TextView(this).apply { setText(res) })
    val preview = ImageView(this).apply { adjustViewBounds = true }
    box.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (160 * dp).toInt()))
    // The EditText is not kept; its text reaches item only through MarqueeTextWatcher, which is
    // handed the preview too.
    box.addView(EditText(this).apply { setHint(R.string.m_subtitle_text); addTextChangedListener(MarqueeTextWatcher(item, preview)) })
    fun seek(res: Int, max: Int, value: Int, onChange: (Int) -> Unit) {
        label(res)
        box.addView(SeekBar(this).apply { this.max = max; progress = value; setOnSeekBarChangeListener(MarqueeSeekListener(onChange)) })
    }
    // Each bar holds the value minus an offset (200 for font size, 40 for speed), so a font size
    // of 240 starts the thumb at 40.
    seek(R.string.m_font_size, 200, item.fontSize - 200, MarqueeFontSizeLambda(item, preview))
    seek(R.string.m_speed, 160, item.speed - 40, MarqueeSpeedLambda(item, preview))
    fun palette(res: Int, pick: (String) -> Unit) {
        label(res)
        val row = LinearLayout(this)
        for (hex in MARQUEE_PALETTE) {
            // Each swatch has weight 1 and zero width, so the swatches share the row equally.
            row.addView(View(this).apply { setBackgroundColor(Color.parseColor(hex)); setOnClickListener { pick(hex) } },
                LinearLayout.LayoutParams(0, (32 * dp).toInt(), 1f).apply { marginEnd = (4 * dp).toInt() })
        }
        box.addView(row)
    }
    palette(R.string.m_text_color, MarqueeTextColorLambda(item, preview))
    palette(R.string.m_background_color, MarqueeBgColorLambda(item, preview))
    fun choices(res: Int, titles: List<Int>, onPick: (Int) -> Unit) {
        label(res)
        val group = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        titles.forEachIndexed { i, title ->
            group.addView(RadioButton(this).apply { id = View.generateViewId(); setText(title); isChecked = i == 0; setOnClickListener { onPick(i) } })
        }
        box.addView(group)
    }
    choices(R.string.m_display_mode, MarqueeMode.values().map { it.titleRes }) {
        item.mode = MarqueeMode.values()[it]
        refreshMarqueePreview(preview, item)
    }
    // Unlike the mode choice, picking an effect does not redraw the preview.
    choices(R.string.m_text_effect, MarqueeEffect.values().map { it.titleRes }) { item.effect = MarqueeEffect.values()[it] }
    val saved = MarqueeStore.load(this)
    // Draws the preview once before the dialog opens, so it shows the starting item.
    refreshMarqueePreview(preview, item)
    val dialog = AlertDialog.Builder(this)
        .setTitle(R.string.m_scrolling_subtitle)
        .setView(ScrollView(this).apply { addView(box) })
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.send, null)
        .create()
    fun send(chosen: MarqueeItem) {
        dialog.dismiss()
        // The dialog is dismissed first; if another flow is busy, runGuarded only shows a toast
        // and this subtitle is not sent.
        lifecycleScope.launch { runGuarded { sendMarqueeItem(chosen) } }
    }
    if (saved.isNotEmpty()) label(R.string.m_saved)
    // A saved row sends that stored item as it is, without saving it again or changing the order.
    for (s in saved) box.addView(TextView(this).apply { text = s.text; setPadding(0, (8 * dp).toInt(), 0, (8 * dp).toInt()); setOnClickListener { send(s) } })
    dialog.setOnShowListener {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (item.text.isBlank()) return@setOnClickListener toast(getString(R.string.m_enter_caption_text))
            // The new item goes first, and an older entry with the same text is dropped, so
            // resending a text moves it to the top.
            MarqueeStore.save(this, listOf(item) + saved.filter { it.text != item.text })
            send(item)
        }
    }
    dialog.show()
}
