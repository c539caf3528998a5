package com.weldenor.trading.lot.relay.resume

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.ConstantTime
import com.weldenor.trading.lot.relay.crypto.SigningPrivateKey
import com.weldenor.trading.lot.relay.crypto.SpkiValidation
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.crypto.SuiteRegistry
import com.weldenor.trading.lot.relay.crypto.chooseSuite
import com.weldenor.trading.lot.relay.ports.AllowedController
import com.weldenor.trading.lot.relay.ports.Allowlist
import com.weldenor.trading.lot.relay.protocol.Protocol
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.protocol.SessionKeys
import com.weldenor.trading.lot.relay.wire.DataFrame
import kotlin.time.Clock
import kotlin.time.Duration

/**
 * Desktop half of the relay allowlist resume handshake.
 *
 * The controller offers a suite set + its shares; we intersect with [acceptedSuites] (bounded by
 * [minSuite]), pick a mutually-acceptable suite, and do the ephemeral key exchange under it using
 * the injected [ProtocolCrypto.provider].
 *
 * [onHs1] checks the allowlist binding, freshness and replay cache, negotiates the suite and
 * produces the signed hs2. [onHs3] verifies the controller's signature + Fin.
 */
class ResumeDesktop(
    private val pc: ProtocolCrypto,
    private val dIdPub: ByteArray,
    private val dIdPriv: SigningPrivateKey,
    private val hostId: ByteArray,
    private val allowlist: Allowlist,
    private val replayCache: ReplayCache,
    /** Suites this side accepts. */
    private val acceptedSuites: List<SuiteId> = listOf(SuiteId.S1),
    /** Lowest suite this side accepts. */
    private val minSuite: SuiteId = SuiteId.S1,
    private val skew: Duration = Protocol.TS_SKEW,
    private val clock: Clock = Clock.System,
) {
    /** State we carry between hs1 and hs3 (negotiated keys + transcript). */
    class PendingSession(
        val controller: AllowedController,
        val chosenSuite: SuiteId,
        val keys: SessionKeys,
        internal val tRes: ByteArray,
        internal val expectedFin: ByteArray,
    )

    /**
     * Only SuiteMismatch is distinguishable to the peer; every other rejection collapses to
     * SilentClose.
     */
    sealed interface Hs1Result {
        class Proceed(val hs2: DataFrame, val pending: PendingSession) : Hs1Result
        /** Unknown hint / revoked / expired / replayed nonce / bad framing → close, no distinction. */
        data object SilentClose : Hs1Result
        /** No common implemented suite. */
        data object SuiteMismatch : Hs1Result
    }

    /**
     * Handle a `relay-hs1` frame. On success returns the signed `relay-hs2` to send and the pending
     * session to complete on hs3. Any allowlist/freshness/framing/key-exchange failure ⇒ [Hs1Result.SilentClose].
     */
    suspend fun onHs1(streamId: String, frame: DataFrame): Hs1Result {
        if (frame.hs != "hs1") return Hs1Result.SilentClose
        val offeredWire = frame.offeredSuites ?: return Hs1Result.SilentClose
        val sharesB64 = frame.shares ?: return Hs1Result.SilentClose
        val nonceC = Base64Url.decodeOrNull(frame.nonceC ?: return Hs1Result.SilentClose)
            ?: return Hs1Result.SilentClose
        // Nonces are fixed at 16 bytes; nonceD below uses the same length.
        if (nonceC.size != 16) return Hs1Result.SilentClose
        val cidHint = Base64Url.decodeOrNull(frame.cidHint ?: return Hs1Result.SilentClose)
            ?: return Hs1Result.SilentClose
        val ts = frame.ts ?: return Hs1Result.SilentClose
        val nowEpoch = clock.now().epochSeconds
        val skewSec = skew.inWholeSeconds
        // Accepts timestamps within skew of now on either side, inclusive; with a 30 s skew and
        // now = 1000, ts 970..1030 passes.
        if (ts < nowEpoch - skewSec || ts > nowEpoch + skewSec) return Hs1Result.SilentClose

        val rec = allowlist.resolveByHint(cidHint, nonceC) ?: return Hs1Result.SilentClose
        if (rec.revoked) return Hs1Result.SilentClose
        rec.expiresAt?.let { if (clock.now() > it) return Hs1Result.SilentClose }
        // Runs only after the allowlist record is found and live, so unknown or revoked
        // controllers never consume cache entries; the nonce is remembered per controller key, not
        // globally.
        if (!replayCache.checkAndRemember(rec.cIdPub, nonceC)) return Hs1Result.SilentClose

        // A share that is not valid Base64Url aborts the whole handshake, even one keyed under a
        // suite that is never chosen.
        val shares = sharesB64.mapValuesTo(HashMap(sharesB64.size)) { (_, v) ->
            Base64Url.decodeOrNull(v) ?: return Hs1Result.SilentClose
        }

        // A suite counts as usable only if it is known on the wire, implemented, and the
        // controller sent a share for it that validates as an SPKI for that suite; unknown wire
        // names are dropped, not rejected.
        val usable = offeredWire.mapNotNull { SuiteId.fromWire(it) }.filter { suite ->
            SuiteRegistry.isImplemented(suite) &&
                shares[suite.wire]?.let { SpkiValidation.validateForSuite(it, suite) } == true
        }
        val chosen = chooseSuite(acceptedSuites, minSuite, usable)
        // No common suite → anonymous negotiation-phase mismatch.
            ?: return Hs1Result.SuiteMismatch

        // Cannot throw: chosen comes from usable, which only holds suites whose share is present
        // in shares.
        val ce2Pub = shares.getValue(chosen.wire)
        val de2 = pc.provider.generateKexKeyPair(chosen)
        // A failed shared-secret derivation closes silently, like the rejection paths above.
        val dh2 = try {
            pc.provider.kex(de2.priv, ce2Pub, chosen)
        } catch (e: Exception) {
            return Hs1Result.SilentClose
        }

        val nonceD = pc.provider.randomBytes(16)
        val sharesHash = pc.sharesHash(shares)
        // The transcript binds the offered list as sent on the wire, not the filtered usable list,
        // so a stripped or reordered offer changes tRes and breaks both signatures.
        val tRes = pc.tRes(
            chosen, offeredWire, sharesHash, hostId, ce2Pub, de2.publicSpki, nonceC, nonceD,
            rec.cIdPub, dIdPub,
        )
        val keys = pc.deriveSessionKeys(dh2, nonceC, nonceD, tRes, chosen)

        val sigD = pc.provider.sign(dIdPriv, pc.signBaseHs2(tRes))
        val hs2 = DataFrame(
            streamId = streamId,
            n = 0L,
            hs = "hs2",
            chosenSuite = chosen.wire,
            dePub2 = Base64Url.encode(de2.publicSpki),
            nonceD = Base64Url.encode(nonceD),
            ts = clock.now().epochSeconds,
            sigD = Base64Url.encode(sigD),
        )
        // Computed now so onHs3 only compares; PendingSession keeps it internal to this module.
        val expectedFin = pc.fin(keys.kFin, tRes)
        return Hs1Result.Proceed(hs2, PendingSession(rec, chosen, keys, tRes, expectedFin))
    }

    /**
     * Handle a `relay-hs3` frame: verify the controller's signature over the hs3 sign base and Fin
     * (constant time). Returns true when both check out.
     */
    suspend fun onHs3(pending: PendingSession, frame: DataFrame): Boolean {
        if (frame.hs != "hs3") return false
        val cIdSig = Base64Url.decodeOrNull(frame.sigC ?: return false) ?: return false
        // Signatures must be exactly 64 bytes; anything else fails before verification runs.
        if (cIdSig.size != 64) return false
        val fin = Base64Url.decodeOrNull(frame.fin ?: return false) ?: return false
        // The controller's signature is checked before Fin is compared.
        if (!pc.provider.verify(pending.controller.cIdPub, cIdSig, pc.signBaseHs3(pending.tRes))) return false
        // Constant-time comparison so timing does not reveal how many leading Fin bytes matched.
        return ConstantTime.equals(pending.expectedFin, fin)
    }
}
