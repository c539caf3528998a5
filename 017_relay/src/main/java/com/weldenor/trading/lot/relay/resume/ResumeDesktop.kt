package com.weldenor.trading.lot.relay.resume

import com.weldenor.trading.lot.relay.crypto.ConstantTime
import com.weldenor.trading.lot.relay.ports.AllowedController
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto

/**
 * CID-hint resolution: compute `CID_hint_i` for EVERY allowlist entry and compare
 * each in constant time, without stopping at the first match, so the amount of work
 * does not reveal the matching entry's position in the list. The first match wins.
 */
suspend fun resolveHintConstantTime(
    pc: ProtocolCrypto,
    entries: List<AllowedController>,
    hint: ByteArray,
    nonceC: ByteArray,
): AllowedController? {
    var match: AllowedController? = null
    for (e in entries) {
        val computed = pc.cidHint(e.lookupKey, nonceC)
        val eq = ConstantTime.equals(computed, hint)
        // The comparison result is kept but never used to break early, so every entry costs one
        // hint computation; later matches never replace the first.
        if (eq && match == null) match = e
    }
    return match
}
