/*
 * Converts strings to and from bytes. Each constant supplies its own encode and decode: ISO_8859_1
 * maps one char to one byte, and UTF_8 uses Kotlin's UTF-8 conversion.
 */
package com.weldenor.trading.ib.tws.api.stream

enum class TwsCharset {

    ISO_8859_1 {
        override fun encode(s: String): ByteArray {
            val result = ByteArray(s.length)
            for (i in s.indices) {
                val ch = s[i]
                // Chars above 0xFF have no single-byte form and become '?', so the output length
                // always equals s.length; for example, '€' is written as '?'.
                result[i] = if (ch.code <= 0x00FF) ch.code.toByte() else '?'.code.toByte()
            }
            return result
        }

        override fun decode(bytes: ByteArray): String {
            val sb = StringBuilder(bytes.size)
            bytes.forEach { byte ->
                sb.append((byte.toInt() and 0xFF).toChar()) // Interpret each byte as a character
            }
            return sb.toString()
        }

    },
    UTF_8 {
        override fun encode(s: String): ByteArray = s.encodeToByteArray()
        override fun decode(bytes: ByteArray): String = bytes.decodeToString()

    }


    ;

    abstract fun encode(s: String): ByteArray
    abstract fun decode(bytes: ByteArray): String


}
