/*
 * Holds fixed color integers, radius numbers and two prebuilt card styles in singleton objects
 * without logic.
 */
package com.alvivio.bajiapp.generated

object SharedTokens {
    class CardStyle(
        @JvmField val gradient: IntArray,
        @JvmField val stroke: Int,
        @JvmField val glow: Int,
    )

    object Colors {
        /**
         * Hex literals above Int.MAX_VALUE are Long in Kotlin, so toInt() keeps the low 32 bits as
         * a negative Int; cardStroke fits in Int and needs no conversion.
         */
        const val bg = 0xFF090909.toInt()
        const val bg2 = 0xFF121212.toInt()
        const val fg = 0xFFF6F6F6.toInt()
        const val acc = 0xFFFFFFFF.toInt()
        const val acc2 = 0xFFD6D6D6.toInt()
        const val acc3 = 0xFFA8A8A8.toInt()
        const val dim = 0xFF9A9A9A.toInt()
        const val cardStroke = 0x2EFFFFFF
        const val iconBg = 0xFF171717.toInt()
        const val scrim = 0xFF080809.toInt()
        const val termBg = 0xFF0B0B0B.toInt()
        const val accentMagenta = 0xFFE268C0.toInt()
        const val accentViolet = 0xFF8A74F0.toInt()
        const val accentCyan = 0xFF40C4E6.toInt()
    }

    object Radius {
        const val xs = 12
        const val sm = 14
        const val md = 16
        const val lg = 18
        const val xl = 22
        const val xxl = 24
        const val xxxl = 26
        const val pill = 28
    }

    /**
     * Each style is one shared instance, so its gradient array is the same object for every
     * reader.
     */
    val badgeCard: CardStyle = CardStyle(
        intArrayOf(0xFF182638.toInt(), 0xFF111A26.toInt(), 0xFF080D14.toInt()),
        0xFF5E91C9.toInt(),
        0x9969A7FF.toInt(),
    )

    val quantumCard: CardStyle = CardStyle(
        intArrayOf(0xFF1C1726.toInt(), 0xFF15121C.toInt(), 0xFF0B0B10.toInt()),
        0xFF755F8A.toInt(),
        0x999B78C8.toInt(),
    )
}
