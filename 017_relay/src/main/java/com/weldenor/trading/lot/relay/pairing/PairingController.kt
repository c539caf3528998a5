/*
 * Runs the client side of a three-message pairing handshake against a device described by a
 * scanned QR payload. The factory `create` checks the QR, runs an ephemeral key exchange and
 * derives `kHello`, the transcript `tPair` and the pairing keys. The instance keeps these so that
 * `buildMsg1`, `onMsg2` and `buildMsg3` can be called in that order. Every frame uses counter
 * nonce 0 and the same sid-bound AAD, and each message is sealed or opened under its own key:
 * `kHello`, `kPairD2c` and `kPairC2d`.
 */
package com.weldenor.trading.lot.relay.pairing

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.KexKeyPair
import com.weldenor.trading.lot.relay.crypto.SigningPrivateKey
import com.weldenor.trading.lot.relay.crypto.SpkiValidation
import com.weldenor.trading.lot.relay.crypto.SuiteRegistry
import com.weldenor.trading.lot.relay.ports.StoredPairing
import com.weldenor.trading.lot.relay.protocol.PairingKeys
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.wire.DataFrame
import kotlin.time.Clock

/**
 * Pairing-Controller. Hält die Pairing-Keys, bis [onMsg2] die zu speichernden
 * Pairing-Daten liefert.
 *
 * Ablauf:
 * 1. [create] validiert QR (TTL, Suite, SPKI), erzeugt C_e, ZeroK, Keys, t_pair.
 * 2. [buildMsg1] → msg1-[DataFrame] (sig_C, mac1).
 * 3. [onMsg2] prüft msg2 inklusive sig_D.
 * 4. [buildMsg3] → msg3-[DataFrame].
 */
public class PairingController private constructor(
    private val pc: ProtocolCrypto,
    private val qr: QrPayload,
    private val cIdPub: ByteArray,
    private val cIdPriv: SigningPrivateKey,
    private val label: String,
    private val ua: String,
    private val ce: KexKeyPair,
    private val keys: PairingKeys,
    private val kHello: ByteArray,
    private val tPair: ByteArray,
) {
    /** base64url(sid), konstant während des gesamten Pairings. */
    public val sidB64: String = Base64Url.encode(qr.sid)

    /** SAS für die Anzeige. */
    public val sas: String get() = keys.sas

    /** server_time aus msg2. */
    public var serverTimeSeconds: Long? = null
        /**
         * Assigned only in `onMsg2`, after sig_D has verified and `hostId` has decoded, so it
         * stays null until a pairing succeeds.
         */
        private set

    /**
     * Binds every sealed frame to this pairing's sid and to counter 0, matching the `n = 0` that
     * each frame carries.
     */
    private fun sidAad(): ByteArray = pc.aad("data", qr.sid, n = 0)

    /** Erzeugt den msg1-DataFrame. */
    public suspend fun buildMsg1(): DataFrame {
        val provider = pc.provider
        // sig_C proves control of the client identity key over `tPair`, and mac1 proves knowledge
        // of `mk`, which is derived from the key exchange and `qr.ps`.
        val sigC = provider.sign(cIdPriv, pc.signBaseCHello(tPair))
        val mac1 = pc.mac1(keys.mk, tPair)
        val plain = Msg1Plain(
            cIdPub = Base64Url.encode(cIdPub),
            meta = Msg1Meta(label = label, ua = ua),
            sigC = Base64Url.encode(sigC),
            mac1 = Base64Url.encode(mac1),
        )
        // Sealed under `kHello` rather than the pairing keys. Its derivation info binds the suite,
        // De.pub and C_e.pub.
        val ct = provider.aeadSeal(
            qr.suite, kHello, SuiteRegistry.counterNonce(0), sidAad(),
            pairingJson.encodeToString(Msg1Plain.serializer(), plain).encodeToByteArray(),
        )
        return DataFrame(
            sid = sidB64,
            n = 0,
            ct = Base64Url.encode(ct),
            hs = "msg1",
            cePub = Base64Url.encode(ce.publicSpki), // unverschlüsselter C_e.pub
        )
    }

    /**
     * Prüft msg2. Bei Erfolg die zu persistierenden Pairing-Daten, sonst null.
     * Kein Erfolg ohne bestandene Prüfung von sig_D.
     */
    public suspend fun onMsg2(frame: DataFrame): StoredPairing? {
        // Every rejection returns null instead of throwing, so a bad frame leaves the controller
        // ready for another attempt.
        if (frame.hs != "msg2" || frame.n != 0L) return null
        val ctField = frame.ct ?: return null
        val ct = Base64Url.decodeOrNull(ctField) ?: return null
        val provider = pc.provider
        val plainBytes = provider.aeadOpen(
            qr.suite, keys.kPairD2c, SuiteRegistry.counterNonce(0), sidAad(), ct,
        ) ?: return null
        // Malformed or mistyped JSON counts as a failed msg2, not an error.
        val payload = try {
            pairingJson.decodeFromString(Msg2Plain.serializer(), plainBytes.decodeToString())
        } catch (_: Exception) {
            return null
        }
        val sigD = Base64Url.decodeOrNull(payload.sigD) ?: return null
        // Signatures must be exactly 64 bytes; any other length is rejected before verification.
        if (sigD.size != 64) return null
        // sig_D muss gegen D_id.pub aus dem QR verifizieren.
        if (!provider.verify(qr.dIdPub, sigD, pc.signBaseDHello(tPair))) return null
        val hostId = Base64Url.decodeOrNull(payload.hostId) ?: return null
        serverTimeSeconds = payload.serverTime
        return StoredPairing(
            relayUrl = qr.relayUrl,
            hostId = hostId,
            dIdPub = qr.dIdPub,
            lookupKey = keys.lookupKey,
            grantScopes = payload.grantScopes.toSet(),
        )
    }

    /**
     * (C→D): verschlüsselt den msg3-Ack mit k_pair_c2d.
     */
    public suspend fun buildMsg3(): DataFrame {
        val provider = pc.provider
        val plain = pairingJson.encodeToString(Msg3Plain.serializer(), Msg3Plain(ack = true))
            .encodeToByteArray()
        val ct = provider.aeadSeal(
            qr.suite, keys.kPairC2d, SuiteRegistry.counterNonce(0), sidAad(), plain,
        )
        return DataFrame(sid = sidB64, n = 0, ct = Base64Url.encode(ct), hs = "msg3")
    }

    public companion object {
        /**
         * Weist schon an der Grenze offensichtlich kaputte Bindings ab
         * (TTL, Suite, Key-Form). Der Check von sig_D folgt in [onMsg2].
         */
        public suspend fun create(
            pc: ProtocolCrypto,
            qr: QrPayload,
            cIdPub: ByteArray,
            cIdPriv: SigningPrivateKey,
            label: String,
            ua: String = "",
            clock: Clock = Clock.System,
        ): PairingController {
            // Expiry is inclusive. With `exp = 1000`, a time of 1000 passes and 1001 fails with an
            // IllegalArgumentException, as do the other checks here.
            require(clock.now().epochSeconds <= qr.exp) { "QR abgelaufen" }
            require(SuiteRegistry.isImplemented(qr.suite)) {
                "Pairing-Suite ${qr.suite.wire} nicht implementiert"
            }
            require(SpkiValidation.validateForSuite(qr.dePub, qr.suite)) {
                "ungültiger De.pub im QR"
            }
            require(SpkiValidation.isCanonicalP256(qr.dIdPub)) { "ungültiger D_id.pub im QR" }

            val provider = pc.provider
            // A fresh ephemeral key pair is created per controller, so each pairing attempt has
            // its own shared secret.
            val ce = provider.generateKexKeyPair(qr.suite)
            val zeroK = provider.kex(ce.priv, qr.dePub, qr.suite)
            val kHello = pc.deriveKHello(zeroK, qr.ps, pc.infoKHello(qr.suite, qr.dePub, ce.publicSpki))
            // The transcript binds the suite, both key-exchange public keys and both identity
            // keys. These same bytes become `tPair`, which both signatures and mac1 cover.
            val ctH = pc.tPair(qr.suite, qr.dePub, ce.publicSpki, qr.dIdPub, cIdPub)
            // The pairing keys come from the same shared secret and `qr.ps` as `kHello`, but here
            // they are bound to the transcript `ctH`.
            val keys = pc.derivePairingKeys(zeroK, qr.ps, ctH)

            return PairingController(pc, qr, cIdPub, cIdPriv, label, ua, ce, keys, kHello, ctH)
        }
    }
}
