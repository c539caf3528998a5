/*
 * Checks two relay stores. FileSecureStore keeps a 16-byte host id in a folder, and a second store
 * on the same folder returns the same bytes. RelayTransitionStats counts transitions per pair of
 * controller key and strategy, comparing keys by content.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relay.crypto.JcaCryptoProvider
import com.weldenor.trading.lot.relayclient.model.StrategyId
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking

class RelayStoresTest {

    @Test
    fun `host id is created once and read back by a later store on the same folder`(): Unit = runBlocking {
        val dir = Files.createTempDirectory("relay-store")
        val first = FileSecureStore(dir, JcaCryptoProvider()).loadOrCreateHostId()
        val second = FileSecureStore(dir, JcaCryptoProvider()).loadOrCreateHostId()
        assertEquals(16, first.size)
        assertContentEquals(first, second)
    }

    @Test
    fun `transitions are counted per controller key content and strategy`(): Unit = runBlocking {
        // The stats live in a shared object, so ids made unique with nanoTime keep counts from
        // other tests out of these assertions.
        val strategy = StrategyId("test-${System.nanoTime()}")
        val other = StrategyId("other-${System.nanoTime()}")
        RelayTransitionStats.record(byteArrayOf(1, 2, 3), strategy)
        RelayTransitionStats.record(byteArrayOf(1, 2, 3), strategy)
        RelayTransitionStats.record(byteArrayOf(9), strategy)
        // A fresh array with the same content is the same controller.
        assertEquals(2, RelayTransitionStats.transitionsToday(byteArrayOf(1, 2, 3), strategy))
        assertEquals(1, RelayTransitionStats.transitionsToday(byteArrayOf(9), strategy))
        // The same key under another strategy counts zero: counting is per key and strategy pair.
        assertEquals(0, RelayTransitionStats.transitionsToday(byteArrayOf(1, 2, 3), other))
        assertNotNull(RelayTransitionStats.lastTransitionAt(strategy))
    }
}
