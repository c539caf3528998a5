package com.weldenor.trading.lot.relay.crypto

import kotlin.io.encoding.Base64

/**
 * Base64url-Kodierung nach RFC 4648 §5, ohne Padding.
 */
object Base64Url {

    /**
     * Padding is neither written nor accepted, so a padded input fails to decode rather than being
     * silently accepted.
     */
    private val codec = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

    fun encode(bytes: ByteArray): String = codec.encode(bytes)

    fun decode(s: String): ByteArray = codec.decode(s)

    /** Tolerante Variante: liefert null statt einer Ausnahme bei ungültiger Eingabe. */
    fun decodeOrNull(s: String): ByteArray? = try {
        codec.decode(s)
    } catch (_: IllegalArgumentException) {
        // Only IllegalArgumentException is mapped to null; any other exception still propagates.
        null
    }
}
