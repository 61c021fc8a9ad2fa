/*
 * Defines the two ways the marquee shows its text, each with a string resource for its title.
 */
package com.alvivio.bajiapp.media

import com.alvivio.bajiapp.R

/** How the marquee shows its text. */
enum class MarqueeMode(val titleRes: Int) {
    SCROLL(R.string.mq_mode_scroll),
    PER_CHAR(R.string.mq_mode_per_char);

    companion object {
        /**
         * Any name that matches no constant, null included, falls back to SCROLL.
         */
        fun fromName(name: String?): MarqueeMode =
            values().firstOrNull { it.name == name } ?: SCROLL
    }
}
