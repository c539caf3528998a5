/*
 * Port for stored secrets: a byte-array key paired with a SigningPrivateKey, and a StoredPairing
 * that can be loaded, stored or wiped.
 */
package com.weldenor.trading.lot.relay.ports

import com.weldenor.trading.lot.relay.crypto.SigningPrivateKey

/** Secret-Speicher dieser Gegenseite. */
interface KeyStorage {
    suspend fun loadOrCreateCId(): Pair<ByteArray, SigningPrivateKey>
    suspend fun loadPairing(): StoredPairing
    suspend fun storePairing(p: StoredPairing)
    /** Löscht die gespeicherten Daten. */
    suspend fun wipe()
}
