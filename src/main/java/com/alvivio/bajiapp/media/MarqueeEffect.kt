/*
 * Enum of marquee text effects. Each constant turns elapsed seconds into an (alpha, scale) pair,
 * and fromName restores a constant from its stored name.
 */
package com.alvivio.bajiapp.media

import com.alvivio.bajiapp.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** How the marquee text animates on top of its mode. */
enum class MarqueeEffect(val titleRes: Int) {
    NONE(R.string.mq_effect_none),
    BLINK(R.string.mq_effect_blink),
    BREATHE(R.string.mq_effect_breathe),
    PULSE(R.string.mq_effect_pulse);

    /**
     * (alpha, scale) at [t] seconds: BLINK is on for 0.5 s then off for 0.5 s, BREATHE fades between
     * 1 and 0.2 over 2 s, PULSE scales between 0.9 and 1.1 over 1 s.
     */
    fun styleAt(t: Double): Pair<Float, Float> = when (this) {
        NONE -> 1f to 1f
        // With t = 0.7, t * 2 truncates to 1, which is odd, so alpha is 0.
        BLINK -> (if ((t * 2).toLong() % 2 == 0L) 1f else 0f) to 1f
        // t = 0 gives 0.6 + 0.4 = 1, t = 1 gives 0.2, and t = 2 is back at 1.
        BREATHE -> (0.6 + 0.4 * cos(PI * t)).toFloat() to 1f
        // t = 0.25 gives a scale of 1.1 and t = 0.75 gives 0.9.
        PULSE -> 1f to (1 + 0.1 * sin(2 * PI * t)).toFloat()
    }

    companion object {
        /** An unknown or null name falls back to NONE. */
        fun fromName(name: String?): MarqueeEffect =
            values().firstOrNull { it.name == name } ?: NONE
    }
}
