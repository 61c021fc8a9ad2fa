/*
 * Turns error messages and throwables into display text in the context's language. Trimmed
 * messages are looked up in ERROR_MESSAGE_RES, and LocalizedError formats its own resource.
 */
package com.alvivio.bajiapp

import android.content.Context

/** 将错误信息映射为当前语言的资源字符串；无映射时返回去除首尾空白后的原文。 */
fun Context.localizeError(message: String?): String {
    val trimmed = message?.trim().orEmpty()
    // Null, empty and whitespace-only messages all give the unknown-error string.
    if (trimmed.isEmpty()) return getString(R.string.m_unknown_error)
    // The lookup needs an exact match on the trimmed text.
    val resId = ERROR_MESSAGE_RES[trimmed]
    return resId?.let { getString(it) } ?: trimmed
}

/** LocalizedError 使用其携带的资源和参数（ResArg 参数先解析为字符串）；其他异常按消息映射。 */
fun Context.localizeError(t: Throwable?): String {
    // ResArg arguments are resolved to strings before formatting. A null throwable falls to the
    // message path and yields the unknown-error string.
    return when (t) {
        is LocalizedError -> getString(
            t.resId,
            *t.args.map { arg ->
                if (arg is ResArg) getString(arg.id) else arg
            }.toTypedArray(),
        )
        else -> localizeError(t?.message)
    }
}
