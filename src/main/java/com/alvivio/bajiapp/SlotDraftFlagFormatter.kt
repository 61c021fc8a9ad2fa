/*
 * Formats a boolean as "1" or "0".
 */
package com.alvivio.bajiapp

internal object SlotDraftFlagFormatter : (Boolean) -> CharSequence {
    override fun invoke(value: Boolean): CharSequence = if (value) "1" else "0"
}
