/*
 * Tests the pairing steps directly: the QR payload's URI form, and the msg1–msg3 exchange between
 * desktop and controller. It also checks that a QR with a swapped ephemeral key makes the desktop
 * reject msg1. A controller pairing with the real QR then gets a different SAS than the phone.
 */
package com.weldenor.trading.lot.relay

import com.weldenor.trading.lot.relay.crypto.JcaCryptoProvider
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.pairing.PairingController
import com.weldenor.trading.lot.relay.pairing.PairingDesktop
import com.weldenor.trading.lot.relay.pairing.QrPayload
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PairingTest {
    private val pc = ProtocolCrypto(JcaCryptoProvider())

    private suspend fun desktop(): PairingDesktop {
        val (dIdPub, dIdPriv) = pc.provider.generateSigningKeyPair()
        // The relay URL contains ?, = and &, which the round-trip test expects percent-encoded in
        // the r parameter.
        return PairingDesktop.create(pc, SuiteId.S1, "wss://relay.test/relay?a=b&c", dIdPub, dIdPriv, ByteArray(16) { 1 })
    }

    @Test
    fun qrPayloadSurvivesUriRoundTrip() = runBlocking<Unit> {
        val qr = desktop().qr
        val uri = qr.toUri()
        assertTrue(uri.startsWith("lotpair://1?r=wss%3A%2F%2Frelay.test%2Frelay%3Fa%3Db%26c&s=S1&sid="))
        val back = QrPayload.parse(uri)
        assertEquals(qr.relayUrl, back.relayUrl)
        assertContentEquals(qr.sid, back.sid)
        assertContentEquals(qr.dePub, back.dePub)
        assertContentEquals(qr.ps, back.ps)
        assertEquals(qr.exp, back.exp)
    }

    @Test
    fun matchingCodePairsBothSides() = runBlocking<Unit> {
        val pd = desktop()
        val (cIdPub, cIdPriv) = pc.provider.generateSigningKeyPair()
        // The label has a trailing NUL and space, yet the desktop reports it as Phone.
        val ctrl = PairingController.create(pc, QrPayload.parse(pd.qr.toUri()), cIdPub, cIdPriv, "Phone\u0000 ", "ua")
        val accepted = assertNotNull(pd.onMsg1(ctrl.buildMsg1()))
        // The SAS is six characters and the same on both sides.
        assertEquals(6, accepted.sas.length)
        assertEquals(ctrl.sas, accepted.sas)
        assertEquals("Phone", accepted.label)
        // The stored pairing carries the scopes granted in msg2 and the same lookup key the
        // desktop holds.
        val stored = assertNotNull(ctrl.onMsg2(pd.buildMsg2(listOf("lot.read"))))
        assertEquals(setOf("lot.read"), stored.grantScopes)
        assertContentEquals(accepted.lookupKey, stored.lookupKey)
        assertTrue(pd.onMsg3(ctrl.buildMsg3()))
    }

    @Test
    fun manInTheMiddleShowsMismatchingCode() = runBlocking<Unit> {
        val pd = desktop()
        val attackerKey = desktop().qr.dePub
        // The phone scanned a QR whose ephemeral key was swapped by a man in the middle.
        val q = pd.qr
        // All fields match the real QR except the ephemeral key, which comes from another desktop
        // instance.
        val forged = QrPayload(q.relayUrl, q.suite, q.sid, attackerKey, q.dIdPub, q.ps, q.exp)
        val (cIdPub, cIdPriv) = pc.provider.generateSigningKeyPair()
        val phone = PairingController.create(pc, forged, cIdPub, cIdPriv, "Phone")
        // msg1 built against the foreign key is refused by the desktop with null.
        assertNull(pd.onMsg1(phone.buildMsg1()))
        // The attacker pairs with the desktop itself: the desktop's code differs from the phone's.
        val (aIdPub, aIdPriv) = pc.provider.generateSigningKeyPair()
        val attacker = PairingController.create(pc, q, aIdPub, aIdPriv, "Phone")
        val atDesktop = assertNotNull(pd.onMsg1(attacker.buildMsg1()))
        assertNotEquals(phone.sas, atDesktop.sas)
    }
}
