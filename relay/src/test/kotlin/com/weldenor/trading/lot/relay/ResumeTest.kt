/*
 * Tests the resume handshake hs1–hs3 against an allowlist with one active controller. The desktop
 * accepts hs1 and returns hs2, the controller answers with hs3, and both sides must hold identical
 * direction keys. A second delivery of the same hs1 must end in SilentClose.
 */
package com.weldenor.trading.lot.relay

import com.weldenor.trading.lot.relay.crypto.JcaCryptoProvider
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.ports.AllowedController
import com.weldenor.trading.lot.relay.ports.PairStatus
import com.weldenor.trading.lot.relay.ports.StoredPairing
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.resume.ReplayCache
import com.weldenor.trading.lot.relay.resume.ResumeController
import com.weldenor.trading.lot.relay.resume.ResumeDesktop
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Clock

class ResumeTest {
    private val pc = ProtocolCrypto(JcaCryptoProvider())

    @Test
    fun resumeHandshakeAgreesOnKeysAndRejectsReplay() = runBlocking<Unit> {
        val (dIdPub, dIdPriv) = pc.provider.generateSigningKeyPair()
        val (cIdPub, cIdPriv) = pc.provider.generateSigningKeyPair()
        val hostId = ByteArray(16) { 3 }
        val lookupKey = ByteArray(32) { 4 }
        val allowlist = MemoryAllowlist(pc)
        // The entry uses the same lookup key as the stored pairing below, so the desktop can
        // resolve hs1 to this controller.
        allowlist.add(AllowedController(cIdPub, "Phone", setOf("lot.read"), lookupKey, PairStatus.ACTIVE, Clock.System.now(), null, false, null, null))
        val desktop = ResumeDesktop(pc, dIdPub, dIdPriv, hostId, allowlist, ReplayCache(240, Clock.System))
        val pairing = StoredPairing("wss://r", hostId, dIdPub, lookupKey)
        val ctrl = ResumeController.create(pc, pairing, cIdPub, cIdPriv, listOf(SuiteId.S1), Clock.System.now().epochSeconds)

        // The first handshake runs on stream s1 and the replay arrives on s2, so the rejection
        // holds across stream ids.
        val hs1 = ctrl.buildHs1("s1")
        val proceed = assertIs<ResumeDesktop.Hs1Result.Proceed>(desktop.onHs1("s1", hs1))
        val established = assertNotNull(ctrl.onHs2("s1", proceed.hs2))
        assertTrue(desktop.onHs3(proceed.pending, established.hs3))
        assertContentEquals(proceed.pending.keys.kC2d, established.keys.kC2d)
        assertContentEquals(proceed.pending.keys.kD2c, established.keys.kD2c)
        // The same HS1 again is a replay and closes silently.
        assertIs<ResumeDesktop.Hs1Result.SilentClose>(desktop.onHs1("s2", hs1))
    }
}
