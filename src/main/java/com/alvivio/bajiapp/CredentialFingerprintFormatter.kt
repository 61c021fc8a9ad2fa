/*
 * Formats one byte as two uppercase hex digits, e.g. -1 becomes FF.
 */
package com.alvivio.bajiapp

internal object CredentialFingerprintFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        return String.format("%02X", b.toInt() and 0xff)
    }
}
