/*
 * Wraps a resource id; toString prints "@" followed by the id.
 */
package com.alvivio.bajiapp

/**
 * A string resource passed as a LocalizedError argument; localizeError resolves it to its text.
 */
class ResArg(val id: Int) {
    override fun toString(): String = "@$id"
}
