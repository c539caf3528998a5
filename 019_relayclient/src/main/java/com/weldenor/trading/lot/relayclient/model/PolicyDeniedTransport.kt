/*
 * Both directions use the shared lotJson instance with the payload's generated serializer, and
 * decoding never throws.
 */
package com.weldenor.trading.lot.relayclient.model

/** Converts a [PolicyDeniedPayload] to and from its JSON string form. */
object PolicyDeniedTransport {
    fun encode(payload: PolicyDeniedPayload): String =
        lotJson.encodeToString(PolicyDeniedPayload.serializer(), payload)

    fun decodeOrNull(msg: String?): PolicyDeniedPayload? {
        if (msg.isNullOrBlank()) return null
        return try {
            lotJson.decodeFromString(PolicyDeniedPayload.serializer(), msg)
        } catch (_: Exception) {
            null
        }
    }
}
