package com.weldenor.trading.lot.relay.ports

/** Allowlist-/Status-Port. */
interface Allowlist {
    /** Löst einen Controller per Hint und nonceC auf, oder null. */
    suspend fun resolveByHint(hint: ByteArray, nonceC: ByteArray): AllowedController?
    suspend fun add(c: AllowedController)
    /**
     * Entries are keyed by the controller's public identity key. hint together with nonceC is only
     * used for lookup.
     */
    suspend fun setStatus(cIdPub: ByteArray, s: PairStatus)
    suspend fun revoke(cIdPub: ByteArray)
    suspend fun all(): List<AllowedController>
}
