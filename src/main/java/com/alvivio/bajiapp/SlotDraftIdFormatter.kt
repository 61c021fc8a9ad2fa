/*
 * Formats an optional id, writing null as "0".
 */
package com.alvivio.bajiapp

internal object SlotDraftIdFormatter : (Long?) -> CharSequence {
    override fun invoke(value: Long?): CharSequence = (value ?: 0L).toString()
}
