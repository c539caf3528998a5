package com.weldenor.trading.lot.business.db

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.business.config.PreConfiguration
import java.io.Closeable
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The HSQLDB server mode (HSQLDB_PORT) as AppInitializer starts it: server, then the program's own pool. */
class LotDatabaseServerModeTest {

    private fun useServerOn(port: Int) {
        // the temporary app home first: PreConfiguration reads it on first use
        val file = TestDatabases.appHome.resolve("server-${System.nanoTime()}/lot")
        PreConfiguration.save { it.copy(hsqldbPort = port, databaseFile = file) }
    }

    @AfterTest
    fun stop() {
        LotDatabaseManager.close()
        PreConfiguration.save { it.copy(hsqldbPort = null) }
    }

    @Test
    fun `a fresh home is served to the program's own user, a taken port falls back to file mode`() {
        ServerSocket(0).use { taken ->
            useServerOn(taken.localPort)
            LotDatabaseManager.startServer()
            assertFalse(LotDatabaseManager.isServerMode, "port taken: file mode")
        }

        useServerOn(ServerSocket(0).use { it.localPort })
        LotDatabaseManager.startServer()
        assertTrue(LotDatabaseManager.isServerMode)
        val pool = LotDatabaseManager.createDataSource(PreConfiguration.createDatabaseUrl(LotDatabaseManager.isServerMode), "lot", "lot")
        try {
            assertTrue(pool.connection.use { it.isValid(5) && it.metaData.url.startsWith("jdbc:hsqldb:hsql:") })
        } finally {
            (pool as Closeable).close()
        }
    }

    @Test
    fun `the server is reachable from this machine only`() {
        val port = ServerSocket(0).use { it.localPort }
        useServerOn(port)
        LotDatabaseManager.startServer()
        assertTrue(LotDatabaseManager.isServerMode)
        // a server that listens on every address also answers on 127.0.0.2; one kept to localhost does not
        assertFailsWith<ConnectException> { Socket(InetAddress.getByName("127.0.0.2"), port).close() }
    }
}
