package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.crypto.CryptoProvider
import com.weldenor.trading.lot.relay.protocol.Protocol

/** Gründe, die der Desktop beim Schließen eines Streams mitschickt. */
object ReasonCode {
    const val SUITE_MISMATCH = Protocol.ERR_SUITE_MISMATCH
}

/** Zufällige UUID (Version 4, RFC 4122) aus den Zufallsbytes von [provider]. */
internal fun uuid4(provider: CryptoProvider): String {
    val b = provider.randomBytes(16)
    // The high nibble of byte 6 becomes 4, the version.
    b[6] = ((b[6].toInt() and 0x0F) or 0x40).toByte()
    // The top two bits of byte 8 become binary 10, the variant.
    b[8] = ((b[8].toInt() and 0x3F) or 0x80).toByte()
    // Setting bit 8 and dropping the first digit pads each byte to two hex digits. For example,
    // 0x0A becomes "10a", which becomes "0a".
    val hex = b.joinToString("") { ((it.toInt() and 0xFF) or 0x100).toString(16).substring(1) }
    return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
        "${hex.substring(16, 20)}-${hex.substring(20)}"
}
