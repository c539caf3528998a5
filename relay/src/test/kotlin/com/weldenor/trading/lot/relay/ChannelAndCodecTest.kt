/*
 * Checks the secure channel and the frame codec. Two channels with mirrored direction keys on one
 * stream id play controller and desktop. The tests check in-order opening, that a changed
 * ciphertext makes the receiver throw and go dead, that opening a frame twice is refused, and that
 * frames survive an encode/decode round trip.
 */
package com.weldenor.trading.lot.relay

import com.weldenor.trading.lot.relay.channel.ChannelException
import com.weldenor.trading.lot.relay.channel.SecureChannel
import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.JcaCryptoProvider
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.wire.DataFrame
import com.weldenor.trading.lot.relay.wire.FrameCodec
import com.weldenor.trading.lot.relay.wire.HostFrame
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ChannelAndCodecTest {
    private val pc = ProtocolCrypto(JcaCryptoProvider())
    private val streamId = Base64Url.encode(byteArrayOf(1, 2, 3))

    private fun pair(): Pair<SecureChannel, SecureChannel> {
        // Each side gets the same two keys in swapped roles, so one side's sending key is the
        // other's receiving key. Copies keep the two channels from sharing an array.
        val c2d = ByteArray(32) { 1 }
        val d2c = ByteArray(32) { 2 }
        return SecureChannel(pc, SuiteId.S1, c2d.copyOf(), d2c.copyOf(), streamId) to
            SecureChannel(pc, SuiteId.S1, d2c.copyOf(), c2d.copyOf(), streamId)
    }

    @Test
    fun sealedFrameOpensInOrder() = runBlocking<Unit> {
        val (controller, desktop) = pair()
        val first = controller.seal("eins".encodeToByteArray())
        val second = controller.seal("zwei".encodeToByteArray())
        // The second sealed frame carries counter 1, so counting starts at 0.
        assertEquals(1L, second.n)
        assertEquals("eins", desktop.open(first).decodeToString())
        assertEquals("zwei", desktop.open(second).decodeToString())
    }

    @Test
    fun tamperedFrameKillsChannel() = runBlocking<Unit> {
        val (controller, desktop) = pair()
        val frame = controller.seal("geheim".encodeToByteArray())
        val ct = Base64Url.decode(frame.ct!!)
        // Flipping one bit of the first ciphertext byte must make open throw and leave the desktop
        // channel dead.
        ct[0] = (ct[0].toInt() xor 1).toByte()
        assertFailsWith<ChannelException> { desktop.open(frame.copy(ct = Base64Url.encode(ct))) }
        assertTrue(desktop.isDead)
    }

    @Test
    fun replayedFrameIsRejected() = runBlocking<Unit> {
        val (controller, desktop) = pair()
        val frame = controller.seal("x".encodeToByteArray())
        desktop.open(frame)
        assertFailsWith<ChannelException> { desktop.open(frame) }
    }

    @Test
    fun frameCodecRoundTrip() {
        val data = DataFrame(streamId = streamId, n = 5, ct = "abc", hs = "hs1", offeredSuites = listOf("S1"), shares = mapOf("S1" to "k"))
        val text = FrameCodec.encode(data)
        assertTrue(text.startsWith("{\"t\":\"data\""), text)
        assertEquals(data, FrameCodec.decode(text))
        val host = HostFrame(hostId = "h", regToken = "r")
        assertEquals(host, FrameCodec.decode(FrameCodec.encode(host)))
        // An unknown value in the t field yields null instead of an exception.
        assertEquals(null, FrameCodec.decodeOrNull("{\"t\":\"nope\"}"))
    }
}
