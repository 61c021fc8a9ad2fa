/*
 * Formats a LoopGroup as text by returning its key unchanged.
 */
package com.alvivio.bajiapp

import com.alvivio.bajiapp.MainActivity.LoopGroup

internal object LoopGroupKeyFormatter : (LoopGroup) -> CharSequence {
    override fun invoke(g: LoopGroup): CharSequence {
        return g.key
    }
}
