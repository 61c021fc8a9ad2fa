/*
 * Text watcher that copies the edited text into the marquee item after each change and redraws the
 * preview; the before and during callbacks do nothing.
 */
package com.alvivio.bajiapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import com.alvivio.bajiapp.media.MarqueeItem

class MarqueeTextWatcher(
    private val item: MarqueeItem,
    private val preview: ImageView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

    override fun afterTextChanged(s: Editable?) {
        // A null Editable is stored as an empty string, so this line never writes null into the
        // item.
        item.text = s?.toString() ?: ""
        refreshMarqueePreview(preview, item)
    }

}
