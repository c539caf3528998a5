package com.weldenor.trading.lot.relay.protocol

import com.weldenor.trading.lot.relay.crypto.Canon
import com.weldenor.trading.lot.relay.crypto.CryptoProvider
import com.weldenor.trading.lot.relay.crypto.Hkdf
import com.weldenor.trading.lot.relay.crypto.SuiteId

/**
 * Wire-format crypto helpers for the LOT connection protocol. The transcripts
 * built here are the canonical bytes (see [Canon]) fed into KDFs, MACs and
 * signatures.
 */
class ProtocolCrypto(val provider: CryptoProvider) {

    val hkdf = Hkdf(provider)

    // ---- capability-offer transcripts -------------------------------------------

    /**
     * `info_k` for `K_hello = hkdf(DH, PS, info_k, 32)`:
     * seq("lot-hello-v1", pairing suite wire bytes, D_e, C_e).
     * Binds the pairing-epoch suite id and both epoch pubkeys.
     */
    fun infoKHello(pairingSuite: SuiteId, dePub: ByteArray, cePub: ByteArray): ByteArray =
        Canon.seq(
            "lot-hello-v1".encodeToByteArray(),
            pairingSuite.wireBytes,
            dePub,
            cePub,
        )

    /**
     * The identity keys come after the epoch keys, and this order has to match the peer exactly,
     * since the sequence is hashed as is.
     */
    fun tPair(
        pairingSuite: SuiteId,
        dePub: ByteArray, cePub: ByteArray, dIdPub: ByteArray, cIdPub: ByteArray,
    ): ByteArray = Canon.seq(
        "lot-pair-v1".encodeToByteArray(),
        pairingSuite.wireBytes, dePub, cePub, dIdPub, cIdPub,
    )

    suspend fun deriveKHello(dh: ByteArray, ps: ByteArray, info: ByteArray): ByteArray =
        hkdf.derive(dh, ps, info, 32)

    /**
     * Pairing key schedule: the master key is derived over T_PAIR, then the
     * direction, lookup and SAS keys are labeled expands of it.
     */
    suspend fun derivePairingKeys(dh: ByteArray, ps: ByteArray, tPair: ByteArray): PairingKeys {
        // The pairing transcript is the HKDF info here, so a change to the suite or to any of the
        // four public keys changes every key derived below.
        val mk = hkdf.derive(dh, ps, tPair, 32)
        val kC2d = hkdf.expand(mk, Canon.lp("lot-pair-c2d-v1"), 32)
        val kD2c = hkdf.expand(mk, Canon.lp("lot-pair-d2c-v1"), 32)
        val lookupKey = hkdf.expand(mk, Canon.lp("lot-lookup-v1"), 32)
        // The SAS uses its own label, so the digits users compare don't expose the direction or
        // lookup keys.
        val sas = deriveSas(mk)
        return PairingKeys(mk, kC2d, kD2c, lookupKey, sas)
    }

    /** Short authentication string: 8 expanded bytes as a big-endian number, mod 10^6, zero-padded to 6 digits. */
    suspend fun deriveSas(mk: ByteArray): String {
        val sas8 = hkdf.expand(mk, Canon.lp("lot-pair-sas-v1"), 8)
        var v: ULong = 0uL
        for (b in sas8) {
            // Masking with 0xFF after toUByte is redundant but harmless; eight bytes fill the
            // ULong exactly, so the first byte ends up most significant and nothing overflows.
            v = (v shl 8) or (b.toUByte().toULong() and 0xFFuL)
        }
        // The value is reduced modulo one million, so leading zeros are kept by padding; for
        // example a remainder of 4217 is shown as "004217".
        return (v % 1_000_000uL).toString().padStart(6, '0')
    }

    /** HMAC-SHA256(mk, seq("c-hello", T_PAIR)). */
    suspend fun mac1(mk: ByteArray, tPair: ByteArray): ByteArray =
        provider.hmacSha256(mk, Canon.seq("c-hello".encodeToByteArray(), tPair))

    /** Sign bases over T_PAIR: seq("c-hello", T_PAIR) and seq("d-hello", T_PAIR). */
    fun signBaseCHello(tPair: ByteArray): ByteArray =
        Canon.seq("c-hello".encodeToByteArray(), tPair)

    public fun signBaseDHello(tPair: ByteArray): ByteArray =
        Canon.seq("d-hello".encodeToByteArray(), tPair)

    fun offeredSuitesEnc(offeredSuites: List<String>): ByteArray =
        Canon.listEnc(offeredSuites.map { it.encodeToByteArray() })

    /**
     * shares_hash = SHA-256(uint16be(n) ‖ Σ lp(suite_id) ‖ lp(share_data)), sorted by
     * suite_id — mixed into T_RES.
     */
    public suspend fun sharesHash(shares: Map<String, ByteArray>): ByteArray {
        var acc = Canon.uint16be(shares.size)
        // Sorting by suite id makes the hash independent of map iteration order, so both peers get
        // the same bytes from equal maps; an empty map hashes just the two-byte count of zero.
        for ((suiteId, data) in shares.entries.sortedBy { it.key }) {
            // Each id and each share is length-prefixed, so moving bytes between an id and its
            // data changes the hash.
            acc += Canon.lp(suiteId) + Canon.lp(data)
        }
        return provider.sha256(acc)
    }

    fun tRes(
        chosenSuite: SuiteId,
        offeredSuites: List<String>,
        sharesHash: ByteArray,
        hostId: ByteArray,
        ce2Pub: ByteArray, de2Pub: ByteArray,
        nonceC: ByteArray, nonceD: ByteArray,
        cIdPub: ByteArray, dIdPub: ByteArray,
    ): ByteArray = Canon.seq(
        "lot-resume-v1".encodeToByteArray(),
        chosenSuite.wireBytes, offeredSuitesEnc(offeredSuites),
        sharesHash, hostId, ce2Pub, de2Pub, nonceC, nonceD, cIdPub, dIdPub,
    )

    /**
     * Parent-key derivation + key separation at the resume mixing point.
     * RootKey = hkdf(dh2, seq(nonceC, nonceD), T_RES, 32). The chosen suite
     * id is bound into every key-separation label.
     */
    suspend fun deriveSessionKeys(
        dh2: ByteArray, nonceC: ByteArray, nonceD: ByteArray,
        tRes: ByteArray, chosenSuite: SuiteId,
    ): SessionKeys {
        // The salt holds both nonces, so the root key differs per resume even when dh2 repeats.
        val rootKey = hkdf.derive(dh2, Canon.seq(nonceC, nonceD), tRes, 32)
        // Prefixing the chosen suite's wire bytes gives each suite its own keys from the same root
        // key.
        val kC2d = hkdf.expand(rootKey, Canon.seq(chosenSuite.wireBytes, "lot-c2d-v1".encodeToByteArray()), 32)
        val kD2c = hkdf.expand(rootKey, Canon.seq(chosenSuite.wireBytes, "lot-d2c-v1".encodeToByteArray()), 32)
        val kFin = hkdf.expand(rootKey, Canon.seq(chosenSuite.wireBytes, "lot-fin-v1".encodeToByteArray()), 32)
        return SessionKeys(rootKey, kC2d, kD2c, kFin)
    }

    /** S_FIN = HMAC-SHA256(k_fin, seq("lot-fin-c-v1", T_RES)) — the `fin` proof. */
    suspend fun fin(kFin: ByteArray, tRes: ByteArray): ByteArray =
        provider.hmacSha256(kFin, Canon.seq("lot-fin-c-v1".encodeToByteArray(), tRes))

    /** HS2/HS3 sign bases: seq("lot-hs2"|"lot-hs3", T_RES). */
    fun signBaseHs2(tRes: ByteArray): ByteArray = Canon.seq("lot-hs2".encodeToByteArray(), tRes)

    public fun signBaseHs3(tRes: ByteArray): ByteArray = Canon.seq("lot-hs3".encodeToByteArray(), tRes)

    /** C_id_hint = HMAC-SHA256(lookup_key, seq("lot-hint-v1", nonce_C)). */
    public suspend fun cidHint(lookupKey: ByteArray, nonceC: ByteArray): ByteArray =
        provider.hmacSha256(lookupKey, Canon.seq("lot-hint-v1".encodeToByteArray(), nonceC))

    /**
     * Transport-frame AAD:
     * seq("lot-aad-v1", uint16be(v), t, routingId, uint64be(n) [, nonce]).
     */
    fun aad(
        t: String, routingId: ByteArray, n: Long,
        nonce: ByteArray? = null, v: Int = 1,
    ): ByteArray {
        // The order of these fields is part of the AAD; a frame sealed with a different type,
        // routing id, counter or version fails to open.
        val parts = mutableListOf(
            "lot-aad-v1".encodeToByteArray(), Canon.uint16be(v),
            t.encodeToByteArray(), routingId, Canon.uint64be(n),
        )
        // The nonce is added only when given, so AADs with and without one differ in both length
        // and content.
        if (nonce != null) parts.add(nonce)
        return Canon.seq(*parts.toTypedArray())
    }
}
