package com.weldenor.trading.lot.relayclient.model

/**
 * Codec for [ValidationError] lists carried as JSON in a string field. `null`/blank input decodes to
 * `null`, and so does text that fails to parse as a list of errors.
 */
object FieldErrors {
    fun encode(errors: List<ValidationError>): String = lotJson.encodeToString(errors)

    fun decodeOrNull(msg: String?): List<ValidationError>? {
        // Blank text is treated like absent errors.
        if (msg.isNullOrBlank()) return null
        return try {
            lotJson.decodeFromString<List<ValidationError>>(msg)
        } catch (e: Exception) {
            null
        }
    }
}
