/*
 * Runs the desktop side of a three-message pairing handshake over a relay. create generates a
 * fresh key-exchange pair, a 16-byte session id, a 32-byte pairing secret and an expiry, and qr
 * exposes them for the other device. onMsg1 decrypts and checks the peer's first message and, on
 * success, stores the derived keys in accepted. buildMsg2 and onMsg3 use those keys, so onMsg1
 * must succeed first. burn wipes the pairing secret and blocks further msg1 and msg2 handling.
 */
package com.weldenor.trading.lot.relay.pairing

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.ConstantTime
import com.weldenor.trading.lot.relay.crypto.KexKeyPair
import com.weldenor.trading.lot.relay.crypto.SigningPrivateKey
import com.weldenor.trading.lot.relay.crypto.SpkiValidation
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.crypto.SuiteRegistry
import com.weldenor.trading.lot.relay.protocol.PairingKeys
import com.weldenor.trading.lot.relay.protocol.Protocol
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.protocol.sanitizeLabel
import com.weldenor.trading.lot.relay.wire.DataFrame
import kotlin.time.Clock
import kotlin.time.Duration

class PairingDesktop private constructor(
    private val protocolCrypto: ProtocolCrypto,
    val suite: SuiteId,
    private val relayUrl: String,
    private val dIdPub: ByteArray,
    private val dIdPriv: SigningPrivateKey,
    private val hostId: ByteArray,
    private val kexKeyPair: KexKeyPair,
    val sid: ByteArray,
    private val pairingSecret: ByteArray,
    private val exp: Long,
    private val clock: Clock,
) {
    /**
     * Base64Url form of sid, put in the sid field of each frame built here.
     */
    val sidB64: String = Base64Url.encode(sid)
    /**
     * Carries the public values plus the pairing secret and expiry that the scanning side needs to
     * build msg1.
     */
    val qr: QrPayload = QrPayload(relayUrl, suite, sid, kexKeyPair.publicSpki, dIdPub, pairingSecret, exp)

    /**
     * Set once, by the first msg1 that passes all checks; while it is non-null, later msg1 frames
     * are ignored.
     */
    private var accepted: Msg1Accepted? = null
    private var burnt = false

    /**
     * Every handshake message here uses counter 0 for both this AAD and the nonce, each under a
     * different key.
     */
    private fun sidAad(n: Long = 0L): ByteArray = protocolCrypto.aad("data", sid, n)

    fun burn() {
        burnt = true
        // Overwrites the secret array in place; the burnt flag stops onMsg1 and buildMsg2 from
        // using it afterwards.
        pairingSecret.fill(0)
    }

    /**
     * Result of an accepted msg1: the peer's identity key, sanitized label, user-agent and short
     * authentication string for display, plus the keys and tPair kept internal for msg2 and msg3.
     */
    class Msg1Accepted(
        val cIdPub: ByteArray,
        val label: String,
        val ua: String,
        val sas: String,
        internal val keys: PairingKeys,
        internal val tPair: ByteArray,
    ) {
        val lookupKey: ByteArray get() = keys.lookupKey
    }

    /**
     * Verarbeitet den eingehenden Pairing-Frame (msg1).
     */
    suspend fun onMsg1(frame: DataFrame): Msg1Accepted? {
        if (burnt || accepted != null) return null
        // Expiry is inclusive: created at 1000 with a 300-second TTL gives exp 1300, so a msg1 at
        // second 1300 passes and one at 1301 is rejected.
        if (clock.now().epochSeconds > exp) return null
        if (frame.hs != "msg1") return null
        if (frame.n != 0L) return null

        val cePubB64 = frame.cePub ?: return null
        val cePub = Base64Url.decodeOrNull(cePubB64) ?: return null
        // Rejects a peer ephemeral key whose encoding does not fit the suite before it reaches the
        // key exchange.
        if (!SpkiValidation.validateForSuite(cePub, suite)) return null

        val ctB64 = frame.ct ?: return null
        val ct = Base64Url.decodeOrNull(ctB64) ?: return null

        // An exception from the key exchange counts as an invalid frame: the method returns null
        // and no state changes.
        val dh = try { protocolCrypto.provider.kex(kexKeyPair.priv, cePub, suite) } catch (e: Exception) { return null }
        // The hello key mixes the DH result with the pairing secret, so the ciphertext only opens
        // for a sender that knew the QR contents.
        val kHello = protocolCrypto.deriveKHello(dh, pairingSecret, protocolCrypto.infoKHello(suite, kexKeyPair.publicSpki, cePub))
        val plainBytes = protocolCrypto.provider.aeadOpen(suite, kHello, SuiteRegistry.counterNonce(0), sidAad(0), ct) ?: return null
        
        val plain = try { pairingJson.decodeFromString(Msg1Plain.serializer(), plainBytes.decodeToString()) }
                    catch (e: Exception) { return null }

        val cIdPub = Base64Url.decodeOrNull(plain.cIdPub) ?: return null
        // The peer identity key must be canonical P-256 before it enters tPair and the signature
        // check.
        if (!SpkiValidation.isCanonicalP256(cIdPub)) return null

        val tPair = protocolCrypto.tPair(suite, kexKeyPair.publicSpki, cePub, dIdPub, cIdPub)
        // The pairing keys depend on tPair, so mac1 and the signature below both bind the exact
        // public keys of this exchange.
        val keys = protocolCrypto.derivePairingKeys(dh, pairingSecret, tPair)
        
        val mac1 = Base64Url.decodeOrNull(plain.mac1) ?: return null
        if (!ConstantTime.equals(protocolCrypto.mac1(keys.mk, tPair), mac1)) return null

        val sigC = Base64Url.decodeOrNull(plain.sigC) ?: return null
        // Signatures of any length other than 64 bytes fail before verification.
        if (sigC.size != 64) return null
        if (!protocolCrypto.provider.verify(cIdPub, sigC, protocolCrypto.signBaseCHello(tPair))) return null

        // State changes only here, after decryption, mac1 and the signature have all passed.
        accepted = Msg1Accepted(cIdPub, sanitizeLabel(plain.meta.label), plain.meta.ua, keys.sas, keys, tPair)
        return accepted
    }

    /**
     * Baut msg2 als data-Frame (Envelope unverschlüsselt).
     */
    suspend fun buildMsg2(grantScopes: List<String>): DataFrame {
        // Throws IllegalStateException if called before a successful onMsg1 or after burn.
        val acc = checkNotNull(accepted) { "MSG1 noch nicht akzeptiert" }
        check(!burnt)
        
        val sigD = protocolCrypto.provider.sign(dIdPriv, protocolCrypto.signBaseDHello(acc.tPair))
        val plain = Msg2Plain(Base64Url.encode(sigD), Base64Url.encode(hostId), grantScopes, clock.now().epochSeconds)
        val pt = pairingJson.encodeToString(Msg2Plain.serializer(), plain).encodeToByteArray()
        
        // Seals with the desktop-to-client key; onMsg3 opens with the client-to-desktop key, so
        // each direction has its own key while both use nonce 0.
        val ct = protocolCrypto.provider.aeadSeal(suite, acc.keys.kPairD2c, SuiteRegistry.counterNonce(0), sidAad(0), pt)
        
        return DataFrame(
            sid = sidB64, n = 0L, hs = "msg2", ct = Base64Url.encode(ct)
        )
    }

    /**
     * Verarbeitet msg3 (Bestätigung).
     */
    suspend fun onMsg3(frame: DataFrame): Boolean {
        // A missing field, wrong type, failed decryption or bad JSON yields false; the result is
        // true only when the decrypted ack is true.
        val acc = accepted ?: return false
        if (frame.hs != "msg3") return false
        if (frame.n != 0L) return false
        val ctB64 = frame.ct ?: return false
        val ct = Base64Url.decodeOrNull(ctB64) ?: return false
        val plainBytes = protocolCrypto.provider.aeadOpen(suite, acc.keys.kPairC2d, SuiteRegistry.counterNonce(0), sidAad(0), ct) ?: return false
        
        return try {
            pairingJson.decodeFromString(Msg3Plain.serializer(), plainBytes.decodeToString()).ack
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        suspend fun create(
            pc: ProtocolCrypto,
            suite: SuiteId,
            relayUrl: String,
            dIdPub: ByteArray,
            dIdPriv: SigningPrivateKey,
            hostId: ByteArray,
            clock: Clock = Clock.System,
            psTtl: Duration = Protocol.PS_TTL,
        ): PairingDesktop {
            val kexKeyPair = pc.provider.generateKexKeyPair(suite)
            val sid = pc.provider.randomBytes(16)
            val pairingSecret = pc.provider.randomBytes(32)
            // Absolute expiry in epoch seconds, compared against the clock in onMsg1.
            val exp = clock.now().epochSeconds + psTtl.inWholeSeconds
            
            return PairingDesktop(
                pc, suite, relayUrl, dIdPub, dIdPriv, hostId,
                kexKeyPair, sid, pairingSecret, exp, clock
            )
        }
    }
}
