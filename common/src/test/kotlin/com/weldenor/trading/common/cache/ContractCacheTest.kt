/*
 * Checks that ContractCache loads each key once and keeps both found values and absences in a file
 * store. A second cache opened over the same store must serve them after the first is closed,
 * without calling the loader again.
 */
package com.weldenor.trading.common.cache

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer

class ContractCacheTest {

    /**
     * Entries are due for refresh only a day after loading and never expire, so no refresh falls
     * within the test.
     */
    private val policy = object : CachePolicy<String> {
        override fun refreshAt(key: String, loaded: Loaded<String>, now: Instant): Instant = now + 1.days
        override fun expiresAt(key: String, loaded: Loaded<String>, now: Instant): Instant? = null
        override fun refreshable(key: String, entry: CacheEntry<String>, now: Instant): Boolean = true
    }

    @Test
    fun `loads a key once and serves it from the file store after a restart`() = runBlocking {
        val stores = CacheStoreFactory.Files(Files.createTempDirectory("cache").toString())
        var loads = 0
        // Each call builds a fresh cache over the same store. The loader counts its calls, answers
        // "X" as absent and any other key with its lower-case text.
        fun cache() = ContractCache("symbols", stores.open("symbols", String.serializer()), policy,
            loader = { key -> loads++; if (key == "X") Loaded.Absent("unknown") else Loaded.Value(key.lowercase()) },
            parentContext = coroutineContext)

        val first = cache().apply { start() }
        assertEquals(Loaded.Value("aapl"), first.getOrLoad("AAPL"))
        // The repeated request must be served without a second load.
        assertEquals(Loaded.Value("aapl"), first.getOrLoad("AAPL"))
        assertEquals(Loaded.Absent("unknown"), first.getOrLoad("X"))
        first.close()

        val second = cache().apply { start() }
        assertEquals(Loaded.Value("aapl"), second.getOrLoad("AAPL"))
        // Plain get, which does not load, must find the stored absence.
        assertEquals(Loaded.Absent("unknown"), second.get("X"))
        second.close()
        // Two loads: "AAPL" and "X" once each in the first cache, none in the second.
        assertEquals(2, loads)
    }
}
