package com.alvivio.bajiapp

/**
 * Error carrying a string resource with format args, plus a plain fallback message.
 */
class LocalizedError(
    val resId: Int,
    val args: Array<Any>,
    fallback: String,
) : IllegalStateException(fallback)
