package com.weldenor.trading.lot.relay.resume

import com.weldenor.trading.lot.relay.crypto.Base64Url
import kotlin.time.Clock

/**
 * In-memory `(c_id_pub, nonce_c)` replay cache.
 */
class ReplayCache(private val windowSeconds: Long, private val clock: Clock) {

    private val seen = HashMap<String, Long>()

    /** @return true if this `(c_id_pub, nonce_c)` pair has not been seen within the window (accepted + remembered). */
    fun checkAndRemember(cIdPub: ByteArray, nonceC: ByteArray): Boolean {
        val now = clock.now().epochSeconds
        // Evict entries that have aged out of the acceptance window.
        seen.entries.removeAll { now - it.value > windowSeconds }
        // Raw byte arrays compare by identity, so both values are encoded to a string key; the
        // separator keeps pairs from colliding.
        val key = Base64Url.encode(cIdPub) + ":" + Base64Url.encode(nonceC)
        // A pair seen within the window is rejected without refreshing its timestamp, so it ages
        // out from its first sighting.
        if (seen.containsKey(key)) return false
        seen[key] = now
        return true
    }
}
