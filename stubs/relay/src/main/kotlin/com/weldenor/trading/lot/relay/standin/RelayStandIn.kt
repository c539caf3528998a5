// Stands in for the relay server, which cannot be had here: a websocket server on 127.0.0.1 (path /relay) that does
// what the relay library's protocol asks of the server, on the library's own frame types (FrameCodec): it registers
// hosts (hostId with their registration token), opens streams from controllers to hosts (both ends told "opened",
// the opener told "offline" when the host is absent), is the meeting point for pairing (bind by sid), forwards data
// and close frames by stream id or sid, answers ping with pong and faults with error frames (RelayErrorCode).
// The program is pointed at it by its RELAY_URL setting: ws://127.0.0.1:PORT/relay.
//
// Start: java ... com.weldenor.trading.lot.relay.standin.RelayStandInKt [PORT]   (default 8765)
package com.weldenor.trading.lot.relay.standin

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.protocol.Protocol
import com.weldenor.trading.lot.relay.wire.BindFrame
import com.weldenor.trading.lot.relay.wire.CloseFrame
import com.weldenor.trading.lot.relay.wire.DataFrame
import com.weldenor.trading.lot.relay.wire.ErrorFrame
import com.weldenor.trading.lot.relay.wire.Frame
import com.weldenor.trading.lot.relay.wire.FrameCodec
import com.weldenor.trading.lot.relay.wire.HostFrame
import com.weldenor.trading.lot.relay.wire.OpenFrame
import com.weldenor.trading.lot.relay.wire.PingFrame
import com.weldenor.trading.lot.relay.wire.PongFrame
import com.weldenor.trading.lot.relay.wire.RelayErrorCode
import com.weldenor.trading.lot.relay.wire.StreamFrame
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame as WsFrame
import io.ktor.websocket.readText
import java.security.SecureRandom
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking

const val DEFAULT_RELAY_PORT = 8765

/** The relay stand-in on [host]:[port] (0 = a free port); [url] is the value for RELAY_URL. */
class RelayStandIn(port: Int = 0, host: String = "127.0.0.1", private val log: (String) -> Unit = {}) : AutoCloseable {

    private class Conn(val ws: DefaultWebSocketSession)
    private class Rendezvous(val since: Instant, val conns: MutableList<Conn> = mutableListOf())

    private val hosts = HashMap<String, Conn>()
    private val regTokens = HashMap<String, String>()
    private val streams = HashMap<String, Pair<Conn, Conn>>()
    private val rendezvous = HashMap<String, Rendezvous>()
    private val random = SecureRandom()

    private val server = embeddedServer(CIO, port = port, host = host) {
        install(WebSockets)
        routing {
            webSocket("/relay") {
                val conn = Conn(this)
                try {
                    for (msg in incoming) {
                        if (msg !is WsFrame.Text) continue
                        val text = msg.readText()
                        val frame = if (text.length > Protocol.MAX_MESSAGE_SIZE) null else FrameCodec.decodeOrNull(text)
                        val sends = when {
                            frame == null -> listOf(conn to ErrorFrame(
                                code = if (text.length > Protocol.MAX_MESSAGE_SIZE) RelayErrorCode.TOO_LARGE else RelayErrorCode.MALFORMED))
                            frame.v != Protocol.VERSION -> listOf(conn to ErrorFrame(code = RelayErrorCode.BAD_VERSION))
                            else -> route(conn, frame)
                        }
                        deliver(sends)
                    }
                } finally {
                    deliver(drop(conn))
                }
            }
        }
    }.start(wait = false)

    val port: Int = runBlocking { server.engine.resolvedConnectors().first().port }
    val url: String = "ws://$host:${this.port}/relay"

    /** The hostIds registered now. */
    val registeredHosts: Set<String> get() = synchronized(this) { hosts.keys.toSet() }

    private fun route(from: Conn, f: Frame): List<Pair<Conn, Frame>> = synchronized(this) {
        when (f) {
            is HostFrame -> {
                val token = regTokens.getOrPut(f.hostId) { f.regToken }
                if (token != f.regToken) return listOf(from to ErrorFrame(code = RelayErrorCode.HOST_TAKEN))
                hosts[f.hostId] = from
                log("host registered: ${f.hostId}")
                emptyList()
            }
            is OpenFrame -> {
                val host = hosts[f.hostId]
                when {
                    host == null -> listOf(from to CloseFrame(reason = "offline")).also { log("open ${f.hostId}: offline") }
                    streams.values.count { it.first === host } >= Protocol.MAX_STREAMS_PER_HOST ->
                        listOf(from to ErrorFrame(code = RelayErrorCode.STREAM_LIMIT), from to CloseFrame(reason = RelayErrorCode.STREAM_LIMIT))
                    else -> {
                        val id = Base64Url.encode(ByteArray(9).also(random::nextBytes))
                        streams[id] = host to from
                        log("stream $id opened to host ${f.hostId}")
                        listOf(host to StreamFrame(streamId = id, event = "opened"), from to StreamFrame(streamId = id, event = "opened"))
                    }
                }
            }
            is BindFrame -> {
                val r = rendezvous.getOrPut(f.sid) { Rendezvous(Clock.System.now()) }
                when {
                    Clock.System.now() - r.since > Protocol.PS_TTL -> listOf(from to ErrorFrame(code = RelayErrorCode.SID_EXPIRED))
                    from !in r.conns && r.conns.size >= 2 -> listOf(from to ErrorFrame(code = RelayErrorCode.SID_FULL))
                    else -> {
                        if (from !in r.conns) r.conns += from
                        log("bind ${f.role} to pairing sid ${f.sid}")
                        emptyList()
                    }
                }
            }
            is DataFrame -> peers(from, f.streamId, f.sid).map { it to f }
            is CloseFrame -> peers(from, f.streamId, f.sid).map { it to f }.also { f.streamId?.let(streams::remove) }
            is PingFrame -> listOf(from to PongFrame())
            else -> emptyList()
        }
    }

    private fun peers(from: Conn, streamId: String?, sid: String?): List<Conn> = when {
        streamId != null -> streams[streamId]?.takeIf { from === it.first || from === it.second }?.toList()?.filter { it !== from } ?: emptyList()
        sid != null -> rendezvous[sid]?.conns?.takeIf { from in it }?.filter { it !== from } ?: emptyList()
        else -> emptyList()
    }

    /** A connection ended: its host registration and pairing binds go, the other ends of its streams are told. */
    private fun drop(conn: Conn): List<Pair<Conn, Frame>> = synchronized(this) {
        hosts.entries.removeAll { (id, c) -> (c === conn).also { if (it) log("host gone: $id") } }
        rendezvous.values.forEach { it.conns.remove(conn) }
        rendezvous.entries.removeAll { it.value.conns.isEmpty() }
        val ended = streams.filterValues { it.first === conn || it.second === conn }
        ended.keys.forEach(streams::remove)
        ended.flatMap { (id, ends) -> ends.toList().filter { it !== conn }.map { it to StreamFrame(streamId = id, event = "closed") } }
    }

    private suspend fun deliver(sends: List<Pair<Conn, Frame>>) {
        for ((to, frame) in sends) {
            try {
                to.ws.send(WsFrame.Text(FrameCodec.encode(frame)))
            } catch (_: Exception) {
                // The receiver is gone; its own connection end cleans up.
            }
        }
    }

    override fun close() = server.stop(100, 1000)
}

fun main(args: Array<String>) {
    val relay = RelayStandIn(args.firstOrNull()?.toInt() ?: DEFAULT_RELAY_PORT) { println("relay stand-in: $it") }
    println("relay stand-in: listening, RELAY_URL=${relay.url}")
    Runtime.getRuntime().addShutdownHook(Thread { relay.close() })
    Thread.currentThread().join()
}
