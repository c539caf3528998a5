package com.weldenor.trading.lot.business.db

import com.weldenor.common.db.DatabaseManager
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import mu.KLogger
import mu.KotlinLogging
import org.hsqldb.server.Server
import org.hsqldb.server.ServerConstants

/**
 * Lot Database Manager.
 *
 * Startet optional einen eingebetteten HSQLDB-Server auf
 * [PreConfiguration.ConfigState.hsqldbPort], damit z.B. eine IDE parallel auf
 * die Datenbank zugreifen kann. Ist kein Port gesetzt oder schlägt der Start
 * fehl, bleibt es beim File-Modus.
 */
object LotDatabaseManager : DatabaseManager(
    "com.weldenor.trading.lot.business.db.upgrade.",
    38
), AppCloseable {

    private val logger: KLogger = KotlinLogging.logger { }

    private var hsqldbServer: Server? = null

    /**
     * Registering in the initializer means the first access to this object already hooks close()
     * into the app lifecycle, so the server and connection get shut down on exit.
     */
    init {
        AppLifecycle.register(this)
    }

    val isServerMode: Boolean get() = hsqldbServer != null

    fun startServer() {
        // Unchecked cast: startServer must only run once PreConfiguration holds a ConfigState,
        // otherwise this throws ClassCastException.
        val params = PreConfiguration.state.value as PreConfiguration.ConfigState
        val port = params.hsqldbPort ?: run {
            logger.info { "HSQLDB-Server deaktiviert (HSQLDB_PORT nicht gesetzt) – File-Modus" }
            return
        }
        try {
            hsqldbServer = Server().also { srv ->
                srv.setDatabaseName(0, "lot")
                // A new database gets the program's own user, as in file mode.
                srv.setDatabasePath(0, "file:${params.databaseFile};user=lot;password=lot")
                srv.setPort(port)
                // Served to this machine only, where the program's own pool and the IDE connect.
                srv.setAddress("localhost")
                srv.setSilent(true)
                srv.setTrace(false)
                srv.start()
                // start() does not throw when the port is taken; the server just ends offline.
                check(srv.state == ServerConstants.SERVER_STATE_ONLINE) { "${srv.serverError}" }
            }
            logger.info { "HSQLDB-Server gestartet auf Port $port – IDE-Zugriff möglich" }
        } catch (e: Exception) {
            logger.warn(e) { "HSQLDB-Server konnte nicht gestartet werden (Port $port belegt?) – Fallback auf File-Modus" }
            // Reset so that isServerMode reports file mode after a failed start, even if the
            // server object had been assigned.
            hsqldbServer = null
        }
    }

    override fun close() {
        // Disconnect first so the connection is closed before the server serving the same database
        // file stops.
        disconnect()
        hsqldbServer?.let { server ->
            server.stop()
            logger.info { "HSQLDB-Server gestoppt" }
        }
        hsqldbServer = null
    }
}
