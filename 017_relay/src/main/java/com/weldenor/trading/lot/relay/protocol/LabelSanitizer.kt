package com.weldenor.trading.lot.relay.protocol

/**
 * Sanitizes a label: drops control, format, line/paragraph separator,
 * private-use, surrogate and unassigned characters, keeps at most
 * [Protocol.LABEL_MAX_LENGTH] characters, then trims whitespace.
 */
fun sanitizeLabel(raw: String): String {
    val sb = buildString {
        for (ch in raw) {
            // The cap is checked before appending, so skipped characters never count and the
            // result keeps at most 64 characters.
            if (length >= Protocol.LABEL_MAX_LENGTH) break
            // Iterates UTF-16 units, so both halves of a supplementary character are dropped as
            // SURROGATE.
            val category = ch.category
            when (category) {
                CharCategory.CONTROL,
                CharCategory.SURROGATE,
                CharCategory.FORMAT,
                CharCategory.LINE_SEPARATOR,
                CharCategory.PARAGRAPH_SEPARATOR,
                CharCategory.UNASSIGNED,
                CharCategory.PRIVATE_USE,
                -> { /* skip control-like characters */ }
                else -> append(ch)
            }
        }
    }
    // Trimming runs after truncation, so a 64-character cut ending in spaces comes out shorter.
    return sb.trim()
}
