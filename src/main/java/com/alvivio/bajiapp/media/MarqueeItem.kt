/*
 * Mutable marquee settings that round-trip through JSON. toJson writes the colours under textColor
 * and bgColor rather than the property names, and it stores mode and effect by enum name. fromJson
 * starts from a default item and overwrites each field that is present.
 */
package com.alvivio.bajiapp.media

import org.json.JSONObject

/**
 * One marquee: sizes are px at a 480 px side, [speed] is px per second when scrolling and
 * [perCharSeconds] how long each character shows in per-character mode.
 */
class MarqueeItem(
    var text: String = "",
    var fontSize: Int = 260,
    var textColorHex: String = "#FFFFFF",
    var bgColorHex: String = "#000000",
    var speed: Int = 80,
    var mode: MarqueeMode = MarqueeMode.SCROLL,
    var perCharSeconds: Float = 0.6f,
    var effect: MarqueeEffect = MarqueeEffect.NONE,
) {
    /** The text's non-blank characters by code point, so emoji stay whole; a single space when none. */
    val characters: List<String>
        get() = text.codePoints().toArray().map { String(Character.toChars(it)) }
            .filter { it.isNotBlank() }.ifEmpty { listOf(" ") }

    /**
     * perCharSeconds is written as a double and narrowed back to Float when read.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("text", text)
        .put("fontSize", fontSize)
        .put("textColor", textColorHex)
        .put("bgColor", bgColorHex)
        .put("speed", speed)
        .put("mode", mode.name)
        .put("perCharSeconds", perCharSeconds.toDouble())
        .put("effect", effect.name)

    companion object {
        /** Missing fields take the defaults above. */
        fun fromJson(o: JSONObject): MarqueeItem = MarqueeItem().apply {
            text = o.optString("text", text)
            fontSize = o.optInt("fontSize", fontSize)
            textColorHex = o.optString("textColor", textColorHex)
            bgColorHex = o.optString("bgColor", bgColorHex)
            speed = o.optInt("speed", speed)
            // The default is not passed here: optString yields an empty string when the key is
            // missing, and fromName turns that into the fallback, NONE for effect.
            mode = MarqueeMode.fromName(o.optString("mode"))
            perCharSeconds = o.optDouble("perCharSeconds", perCharSeconds.toDouble()).toFloat()
            effect = MarqueeEffect.fromName(o.optString("effect"))
        }
    }
}
