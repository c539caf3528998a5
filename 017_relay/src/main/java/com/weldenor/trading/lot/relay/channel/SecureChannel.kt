package com.weldenor.trading.lot.relay.channel

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.crypto.SuiteRegistry
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.wire.DataFrame

/**
 * Data-Kanal: Sequenzierung, Verschlüsselung, Anti-Replay/Anti-Reorder.
 * Strikt sequentiell: Verstoss → kill().
 *
 * `pc.aad(ktx, routingIdBytes, n, nonce)` mit `nonce != null` für
 * `randomNonce`-Suiten (BINDET die Nonce in den AAD), mit `nonce == null`
 * für Counter-Suiten (Nonce steht schon in [n]).
 *
 * Nonce-Wahl: [com.weldenor.trading.lot.relay.crypto.CryptoSuite.randomNonce] ist die EINE Quelle
 * ([SuiteRegistry.counterNonce] bei Counter-Suiten, gesondertes Frame-Feld bei
 * `randomNonce`-Suiten) — kein Pro-Suite-`when`.
 */
class SecureChannel(
    private val pc: ProtocolCrypto,
    private val suite: SuiteId,
    private val sendKey: ByteArray,
    private val receiveKey: ByteArray,
    /** Roh-routingId (URL-safe Base64) — für AAD-Bindung im Frame-Body. */
    private val routingId: String,
    sendCounterStart: Long = 0L,
    receiveCounterStart: Long = 0L,
) {
    /** Roh-routingId-Bytes für AAD-Bindung. */
    private val routingIdBytes: ByteArray = Base64Url.decode(routingId)

    private var sendCounter: Long = sendCounterStart
    private var receiveCounter: Long = receiveCounterStart
    private var dead: Boolean = false

    val isDead: Boolean get() = dead

    /** Terminaler Kanaltod — Schlüsselmaterial wird best-effort geleert. */
    fun kill() {
        dead = true
        // The key arrays are zeroed in place, so any caller holding the same arrays sees them
        // cleared too.
        sendKey.fill(0)
        receiveKey.fill(0)
    }

    /**
     * Verschlüsselt [plaintext] zu einem `data`-Frame. Der Sender erzeugt die
     * Nonce bei random-nonce-Suiten selbst zufällig über den Provider von [pc].
     */
    suspend fun seal(plaintext: ByteArray): DataFrame {
        check(!dead) { "Kanal ist tot" }
        // Long.MAX_VALUE is refused as well, so the increment below can never wrap to a negative
        // value; a negative start counter is rejected the same way.
        if (sendCounter < 0 || sendCounter == Long.MAX_VALUE) {
            kill()
            throw ChannelException("Counter-Overflow (n >= 2^63)")
        }
        // The counter is taken and advanced before sealing, so each n is used at most once even if
        // sealing throws; with counter suites a reused n would reuse the nonce under the same key.
        val n = sendCounter
        sendCounter += 1

        val sd = SuiteRegistry[suite]
        val nonce = if (sd.randomNonce) {
            pc.provider.randomBytes(sd.nonceLength)
        } else {
            SuiteRegistry.counterNonce(n)
        }
        // For random-nonce suites the nonce is bound into the AAD, so a frame whose nonce field
        // was swapped fails authentication.
        val aad = pc.aad("data", routingIdBytes, n, if (sd.randomNonce) nonce else null)
        val ct = pc.provider.aeadSeal(suite, sendKey, nonce, aad, plaintext)

        return DataFrame(
            streamId = routingId,
            n = n,
            nonce = if (sd.randomNonce) Base64Url.encode(nonce) else null,
            ct = Base64Url.encode(ct),
        )
    }

    /**
     * Dekodiert einen empfangenen `data`-Frame. Jeder Verstoss → kill().
     */
    suspend fun open(frame: DataFrame): ByteArray {
        check(!dead) { "Kanal ist tot" }
        val ctB64 = frame.ct ?: run { kill(); throw ChannelException("data-Frame ohne ct") }

        // Strict equality rejects replayed, reordered and skipped frames alike; the check runs
        // before decryption, so a bad n costs no AEAD work.
        if (frame.n != receiveCounter) {
            kill()
            throw ChannelException(
                "Counter-Anomalie: erwartet $receiveCounter, war ${frame.n} " +
                    "(Reorder/Drop/Replay)",
            )
        }
        if (receiveCounter < 0 || receiveCounter == Long.MAX_VALUE) {
            kill()
            throw ChannelException("Counter-Overflow (n >= 2^63)")
        }

        val sd = SuiteRegistry[suite]
        val nonce = if (sd.randomNonce) {
            // A nonce that is missing or not valid Base64 is treated as a protocol violation and
            // kills the channel.
            frame.nonce?.let { Base64Url.decodeOrNull(it) } ?: run {
                kill(); throw ChannelException("fehlende Nonce")
            }
        } else {
            SuiteRegistry.counterNonce(frame.n)
        }
        // AAD mit der EMPFANGENEN Nonce (für randomNonce-Suiten Teil der AAD).
        val aad = pc.aad("data", routingIdBytes, frame.n, if (sd.randomNonce) nonce else null)
        val ct = Base64Url.decodeOrNull(ctB64) ?: run { kill(); throw ChannelException("ct nicht dekodierbar") }

        val plaintext = pc.provider.aeadOpen(suite, receiveKey, nonce, aad, ct)
        if (plaintext == null) {
            kill()
            throw ChannelException("AEAD-Authentifizierung fehlgeschlagen")
        }
        // The receive counter advances only after authentication succeeds, so a forged frame with
        // the right n cannot consume a sequence slot; any failure kills the channel anyway.
        receiveCounter += 1
        return plaintext
    }
}
