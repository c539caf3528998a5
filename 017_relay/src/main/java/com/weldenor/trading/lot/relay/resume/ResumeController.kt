package com.weldenor.trading.lot.relay.resume

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.KexKeyPair
import com.weldenor.trading.lot.relay.crypto.SigningPrivateKey
import com.weldenor.trading.lot.relay.crypto.SpkiValidation
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.crypto.SuiteRegistry
import com.weldenor.trading.lot.relay.ports.StoredPairing
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.protocol.SessionKeys
import com.weldenor.trading.lot.relay.wire.DataFrame

/**
 * Resume-Handshake — **Client-Seite** (HS1, HS3).
 *
 *  - HS1: angebotene Suites, eigene Ephemer-SPKI, `nonce_c`, `cid_hint` und Zeitstempel.
 *  - HS2 → HS3: Prüfung von `σ_D`, Schlüsselaustausch, Session-Keys, Signatur `σ_C` und `FIN`.
 *
 * Alle **Bytefelder** sind base64url-Strings auf dem Wire (siehe [Base64Url]).
 *
 * Arbeitet gegen einen gespeicherten [StoredPairing]. Jede Ablehnung ist `null` (kein Oracle, welche Bedingung).
 */
class ResumeController private constructor(
    private val pc: ProtocolCrypto,
    private val pairing: StoredPairing,
    private val cIdPub: ByteArray,
    private val cIdPriv: SigningPrivateKey,
    private val offeredSuites: List<SuiteId>,
    private val ephemerals: Map<SuiteId, KexKeyPair>,
    private val nonceC: ByteArray,
    private val tsSeconds: Long,
) {
    /** Die von uns angebotenen Suites in Wire-Form — geht in `T_res` UND in HS1. */
    private val offeredWire: List<String> = offeredSuites.map { it.wire }

    /** Eigene Ephemer-SPKI je Suite in Wire-Form — geht in `T_res` UND in HS1. */
    private val sharesWire: Map<String, ByteArray> =
        ephemerals.entries.associate { (suite, kp) -> suite.wire to kp.publicSpki }

    /** Ergebnis von [onHs2]: gewählte Suite, Session-Keys und das fertige HS3. */
    class Established(
        val chosenSuite: SuiteId,
        val keys: SessionKeys,
        /** Das bereits ausgefüllte HS3 inklusive FIN. */
        val hs3: DataFrame,
    )

    /** HS1 für einen neuen Relais-Stream bauen. */
    suspend fun buildHs1(streamId: String): DataFrame {
        /**
         * The hint is derived from lookupKey and this handshake's nonce_c, so it changes on every
         * resume.
         */
        val cidHint = pc.cidHint(pairing.lookupKey, nonceC)
        return DataFrame(
            n = 0L,
            streamId = streamId,
            hs = "hs1",
            offeredSuites = offeredWire,
            shares = sharesWire.mapValues { Base64Url.encode(it.value) },
            nonceC = Base64Url.encode(nonceC),
            cidHint = Base64Url.encode(cidHint),
            ts = tsSeconds,
        )
    }

    /**
     * Verarbeitet HS2. Liefert bei Erfolg [Established]; jeder Verstoß ist `null` (kein Oracle).
     * Prüft `σ_D`, leitet die Keys ab, signiert HS3 mit `σ_C` und baut FIN.
     */
    suspend fun onHs2(streamId: String, frame: DataFrame): Established? {
        // Any frame that is not HS2 is rejected here, without saying which check failed.
        if (frame.hs != "hs2") return null
        // Suite-Auswahl: genau aus unserem Angebot und von diesem Gerät implementiert.
        val chosenWire = frame.chosenSuite ?: return null
        val chosen = SuiteId.fromWire(chosenWire) ?: return null
        // The chosen suite must be one we offered and one this device implements; an unknown or
        // foreign suite ends in null.
        if (chosen !in offeredSuites || !SuiteRegistry.isImplemented(chosen)) return null

        // The peer's ephemeral key must decode and pass SPKI validation for the chosen suite
        // before it is bound into T_res or used in the key exchange.
        val dePub2 = Base64Url.decodeOrNull(frame.dePub2 ?: return null) ?: return null
        if (!SpkiValidation.validateForSuite(dePub2, chosen)) return null

        val nonceD = Base64Url.decodeOrNull(frame.nonceD ?: return null) ?: return null
        // The responder nonce must be exactly 16 bytes, the same length as our own nonce_c.
        if (nonceD.size != 16) return null
        val sigD = Base64Url.decodeOrNull(frame.sigD ?: return null) ?: return null
        // A signature of any length other than 64 bytes is rejected before it is verified.
        if (sigD.size != 64) return null

        // T_res (Initiator-Seite); T_res selbst geht nicht auf den Wire.
        val ephemeral = ephemerals[chosen] ?: return null // Echo-Check: unsere eigene, angebotene Suite
        // The hash is taken over every share we sent, not just the chosen one, so T_res covers the
        // whole HS1 offer.
        val sharesHash = pc.sharesHash(sharesWire)
        val tRes = pc.tRes(
            chosenSuite = chosen,
            offeredSuites = offeredWire,
            sharesHash = sharesHash,
            hostId = pairing.hostId,
            ce2Pub = ephemeral.publicSpki,
            de2Pub = dePub2,
            nonceC = nonceC,
            nonceD = nonceD,
            cIdPub = cIdPub,
            dIdPub = pairing.dIdPub,
        )

        // σ_D gegen den gespeicherten Identitätsschlüssel der Gegenseite prüfen.
        if (!pc.provider.verify(pairing.dIdPub, sigD, pc.signBaseHs2(tRes))) return null

        // Schlüsselaustausch: ein Fehler endet in null (kein Rethrow, kein Oracle).
        val dh2: ByteArray = try {
            // Our one-time private key for the chosen suite is combined with the peer's ephemeral
            // key; any exception here becomes null.
            pc.provider.kex(ephemeral.priv, dePub2, chosen)
        } catch (e: Exception) {
            return null
        }
        // The session keys depend on the shared secret, both nonces and T_res, so a change to any
        // of them gives different keys.
        val keys = pc.deriveSessionKeys(
            dh2 = dh2,
            nonceC = nonceC,
            nonceD = nonceD,
            tRes = tRes,
            chosenSuite = chosen,
        )

        // σ_C — eigene Signatur über die HS3-Signaturbasis.
        val sigC = pc.provider.sign(cIdPriv, pc.signBaseHs3(tRes))
        // FIN is keyed with kFin, so it can only be computed after the session keys have been
        // derived.
        val fin = pc.fin(keys.kFin, tRes)

        val hs3 = DataFrame(
            n = 0L,
            streamId = streamId,
            hs = "hs3",
            sigC = Base64Url.encode(sigC),
            fin = Base64Url.encode(fin),
        )
        return Established(chosen, keys, hs3)
    }

    companion object {
        /**
         * Startet einen Resume-Handshake gegen einen gespeicherten Pairing-Datensatz. Erzeugt für JEDE
         * angebotene implementierte Suite ein eigenes Einmal-`(sk, pk)`, dazu `nonce_c`.
         */
        suspend fun create(
            pc: ProtocolCrypto,
            pairing: StoredPairing,
            cIdPub: ByteArray,
            cIdPriv: SigningPrivateKey,
            offeredSuites: List<SuiteId>,
            tsSeconds: Long,
        ): ResumeController {
            // Nur implementierte Suites anbieten.
            val offered = offeredSuites.filter { SuiteRegistry.isImplemented(it) }
            // An empty offer after filtering would give an HS1 that no peer can answer, so
            // creation fails early.
            require(offered.isNotEmpty()) { "keine implementierte Suite im Angebot" }

            // Each offered suite gets its own key pair, so no private key is reused across suites.
            val ephemerals = offered.associateWith { pc.provider.generateKexKeyPair(it) }
            val nonceC = pc.provider.randomBytes(16)
            return ResumeController(
                pc = pc,
                pairing = pairing,
                cIdPub = cIdPub,
                cIdPriv = cIdPriv,
                offeredSuites = offered,
                ephemerals = ephemerals,
                nonceC = nonceC,
                tsSeconds = tsSeconds,
            )
        }
    }
}
