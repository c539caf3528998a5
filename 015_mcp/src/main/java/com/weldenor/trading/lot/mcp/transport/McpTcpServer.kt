package com.weldenor.trading.lot.mcp.transport

import com.weldenor.trading.lot.mcp.rpc.McpRequestHandler
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.LineEnding
import io.ktor.utils.io.readLineStrict
import io.ktor.utils.io.writeStringUtf8
import java.io.EOFException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import mu.KotlinLogging

/**
 * MCP-Server für den MCP-Adapter
 *
 * Lauscht nur auf Loopback (`127.0.0.1`).
 */
class McpTcpServer(private val handler: McpRequestHandler) {
    /**
     * Lauscht bis die Coroutine abgebrochen wird. Pro Verbindung läuft eine eigene Coroutine.
     *
     * Ablauf:
     * - Loopback-Socket mit ephemeralem Port öffnen und Token generieren
     * - Token über [IpcTokenFile] bekanntmachen
     * - Endlosschleife, die eingehende Verbindungen akzeptiert und bedient
     */
    suspend fun serve() = coroutineScope {
        val selectorManager = SelectorManager(Dispatchers.IO)
        // Port 0 lets the OS pick a free port; the real number is read back on the next line and
        // published with the token.
        val serverSocket = aSocket(selectorManager).tcp().bind(InetSocketAddress(LOOPBACK, 0))
        val port = (serverSocket.localAddress as InetSocketAddress).port
        val tokenInfo = TokenInfo(port = port, token = IpcTokenFile.generateToken())
        try {
            // Write the token before accepting any connection
            IpcTokenFile.write(tokenInfo)
            logger.info { "MCP-Server lauscht auf ${LOOPBACK}:$port." }

            // Accept Connections forever; each one runs in its own coroutine
            while (true) {
                val socket = serverSocket.accept()
                launch {
                    try {
                        handleConnection(socket, tokenInfo.token)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        logger.warn { "MCP-Verbindung mit Fehler beendet: ${e.message}" }
                    } finally {
                        // Closing in finally releases the socket on success, error and
                        // cancellation alike.
                        runCatching { socket.close() }
                    }
                }
            }
        } finally {
            // Only delete the token file if we still own it
            when (IpcTokenFile.deleteIfOwned(tokenInfo)) {
                IpcTokenFile.DeleteResult.DELETED -> {}
                IpcTokenFile.DeleteResult.NOT_FOUND -> logger.warn { "MCP-IPC-Token war beim Stoppen bereits verschwunden." }
                IpcTokenFile.DeleteResult.NOT_OWNER ->
                    logger.warn { "MCP-IPC-Token gehört einer neueren Instanz — unangetastet gelassen." }

                IpcTokenFile.DeleteResult.FAILED -> logger.warn { "MCP-IPC-Token konnte nicht gelöscht werden." }
            }
            // Closed after the token file is handled, and each close is isolated so one failure
            // does not skip the other.
            runCatching { serverSocket.close() }
            runCatching { selectorManager.close() }
            logger.info { "MCP-Server auf Port $port beendet." }
        }
    }

    /**
     * Authentifiziert ein einzelnes Adapter-Socket und bedient es, bis die
     * Gegenstelle schließt.
     */
    private suspend fun handleConnection(socket: Socket, token: String) {
        val recv = socket.openReadChannel()
        val send = socket.openWriteChannel(autoFlush = true)

        // Read the first line to see if it's the AUTH line
        val authLine = recv.readLineOrNull(AUTH_LINE_LIMIT)
        // An empty stream, a missing prefix or a wrong token all get the same "ERR" reply, so the
        // peer cannot tell which check failed.
        if (authLine == null || !isValidAuth(authLine, token)) {
            // The peer may already be gone; a failed write must not mask the rejection.
            runCatching { send.writeStringUtf8("ERR\n") }
            logger.warn { "MCP-Verbindung abgewiesen (Authentifizierung fehlgeschlagen)." }
            return
        }
        send.writeStringUtf8("OK\n")
        logger.debug { "MCP-Verbindung authentifiziert." }

        // Serve the MCP messages, one message per line
        while (true) {
            val line = recv.readLineOrNull(MAX_FRAME_LENGTH) ?: break
            // Skip blank lines
            if (line.isBlank()) continue
            // Handle the rpc message, and if there is a response, send it
            handler.handle(line)?.let { send.writeStringUtf8(it + "\n") }
        }
        logger.debug { "MCP-Verbindung vom Adapter geschlossen." }
    }

    /**
     * Verify if a line is a valid AUTH line
     */
    private fun isValidAuth(line: String, token: String): Boolean {
        // "AUTH" without the trailing space, or any other prefix, leaves the line unchanged and is
        // rejected here.
        val presented = line.removePrefix(AUTH_PREFIX)
        // If removePrefix didn't remove anything, the line didn't start with "AUTH "
        if (presented == line) return false
        // Compare the presented token against the expected token in constant time
        return MessageDigest.isEqual(
            presented.toByteArray(Charsets.UTF_8),
            token.toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * Reads a line. If the connection is closed, return null instead of throwing an exception
     */
    private suspend fun ByteReadChannel.readLineOrNull(limit: Long): String? = try {
        // Lenient accepts both "\n" and "\r\n" endings; a line longer than the limit makes
        // readLineStrict throw, which ends the connection through the warn branch in serve.
        readLineStrict(limit, LineEnding.Lenient)
    } catch (_: EOFException) {
        null // peer closed the connection
    }

    internal companion object {
        const val LOOPBACK = "127.0.0.1"
        const val AUTH_PREFIX = "AUTH "
        const val AUTH_LINE_LIMIT = 8 * 1024L
        /**
         * 16 MiB, i.e. 16 * 1024 * 1024 = 16777216 bytes per message line.
         */
        const val MAX_FRAME_LENGTH = 1024 * 1024 * 16L

        val logger = KotlinLogging.logger {}
    }
}
