/*
 * Pairs the controller with a host once from a QR URI, then opens encrypted sessions to that host
 * through a relay. pair() binds under the pairing sid, exchanges MSG1, MSG2 and MSG3, records
 * clock skew from the reported server time, and stores the pairing. connect() needs that stored
 * pairing: it asks the relay to open a stream, runs the HS1, HS2 and HS3 resume handshake, and
 * wraps the result in a Session. Each Session reads frames in a launched loop, matching responses
 * to waiting requests by id and publishing events to a shared flow. The skew offset that pair()
 * sets on an engine stamps that engine's later handshakes and requests.
 */
package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.channel.SecureChannel
import com.weldenor.trading.lot.relay.command.CommandCodec
import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.command.InnerMessage
import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.command.SysMessage
import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.pairing.PairingController
import com.weldenor.trading.lot.relay.pairing.QrPayload
import com.weldenor.trading.lot.relay.ports.KeyStorage
import com.weldenor.trading.lot.relay.ports.StoredPairing
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.resume.ResumeController
import com.weldenor.trading.lot.relay.wire.BindFrame
import com.weldenor.trading.lot.relay.wire.CloseFrame
import com.weldenor.trading.lot.relay.wire.DataFrame
import com.weldenor.trading.lot.relay.wire.HandshakeFrame
import com.weldenor.trading.lot.relay.wire.OpenFrame
import com.weldenor.trading.lot.relay.wire.StreamFrame

import kotlin.time.Clock
import kotlin.time.Duration

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

class ControllerRelayEngine(
    private val pc: ProtocolCrypto,
    private val connector: RelayConnector,
    private val keyStorage: KeyStorage,
    private val config: ControllerEngineConfig,
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.System,
) {
    /**
     * Seconds added to the local clock so timestamps follow the server. It stays 0 until pair()
     * sees a server time, and it lives only in this engine instance. Example: server 1000, local
     * 990, so the offset is 10.
     */
    private var skewOffsetSeconds: Long = 0

    private fun calibratedNowSeconds(): Long =
        clock.now().epochSeconds + skewOffsetSeconds

    /**
     * onSas gets the SAS before any network connect, so codes can be compared early. The relay
     * connection serves only this exchange and is closed on every exit, whether pairing succeeds
     * or fails.
     */
    suspend fun pair(qrUri: String, onSas: suspend (String) -> Unit = {}): StoredPairing {
        val qr = QrPayload.parse(qrUri)
        val (cIdPub, cIdPriv) = keyStorage.loadOrCreateCId()
        val pairing = PairingController.create(
            pc, qr, cIdPub, cIdPriv, config.label, config.ua, clock
        )
        onSas(pairing.sas)
        val conn = connector.connect(qr.relayUrl)
        try {
            conn.send(BindFrame(role = "controller", sid = pairing.sidB64))
            conn.send(pairing.buildMsg1())
            // A timeout, an end of incoming frames, or a null from onMsg2 all yield null here, and
            // the elvis turns that into one ConnectException.
            val stored = withTimeoutOrNull(config.pairingStepTimeout) {
                for (f in conn.incoming) {
                    // During pairing only frames under this pairing's sid carry MSG2; others are skipped until
                    // the timeout.
                    if (f is DataFrame && f.sid == pairing.sidB64) {
                        return@withTimeoutOrNull pairing.onMsg2(f)
                    }
                }
                null
            } ?: throw ConnectException("Pairing fehlgeschlagen (MSG2 ung\u00fcltig oder Timeout)")
            conn.send(pairing.buildMsg3())
            // Skew is taken after MSG3 is sent. Example: server time 500 while the local clock
            // reads 480 gives an offset of 20.
            pairing.serverTimeSeconds?.let {
                skewOffsetSeconds = it - clock.now().epochSeconds
            }
            // storePairing is reached only after MSG2 was accepted and MSG3 was sent.
            keyStorage.storePairing(stored)
            return stored
        } finally {
            try { conn.close() } catch (_: Exception) {}
        }
    }

    /**
     * On any exception the connection is closed and the exception rethrown. On success the Session
     * owns the connection and closes it.
     */
    suspend fun connect(): Session {
        val stored = keyStorage.loadPairing()
            ?: throw ConnectException("kein Pairing gespeichert")
        val (cIdPub, cIdPriv) = keyStorage.loadOrCreateCId()
        val conn = connector.connect(stored.relayUrl)

        try {
            conn.send(OpenFrame(hostId = Base64Url.encode(stored.hostId)))

            // Only an "opened" StreamFrame yields a stream id. A CloseFrame for any stream ends
            // the wait with null, and other frames are skipped.
            val streamId = withTimeoutOrNull(config.handshakeTimeout) {
                for (f in conn.incoming) {
                    if (f is StreamFrame && f.event == "opened") return@withTimeoutOrNull f.streamId
                    if (f is CloseFrame) return@withTimeoutOrNull null
                }
                null
            } ?: throw ConnectException("Relay hat keinen Stream ge\u00f6ffnet (Host offline?)")

            // The resume handshake is stamped with calibrated time, so skew recorded by pair() on
            // this engine applies.
            val resume = ResumeController.create(
                pc, stored, cIdPub, cIdPriv, config.offeredSuites, calibratedNowSeconds(),
            )
            conn.send(resume.buildHs1(streamId))
            // Suite-Mismatch im warmen Resume -> StreamFrame("closed", reason "SUITE_MISMATCH") vor HS2.
            var suiteMismatch = false
            val established = withTimeoutOrNull(config.handshakeTimeout) {
                for (f in conn.incoming) {
                    // Only frames for this streamId end the wait. A null from onHs2 counts the
                    // same as a close.
                    when (f) {
                        is StreamFrame -> if (f.streamId == streamId && f.event == "closed") {
                            if (f.reason == ReasonCode.SUITE_MISMATCH) suiteMismatch = true
                            return@withTimeoutOrNull null
                        }
                        is HandshakeFrame -> if (f.streamId == streamId)
                            return@withTimeoutOrNull resume.onHs2(streamId, f)
                        is CloseFrame -> if (f.streamId == streamId) return@withTimeoutOrNull null
                        else -> { /* ignorieren */ }
                    }
                }
                null
            }
            if (established == null) {
                if (suiteMismatch) throw ConnectException(ReasonCode.SUITE_MISMATCH)
                throw ConnectException("Handshake abgebrochen (stiller Close oder ung\u00fcltiges HS2)")
            }

            // HS3 goes out before the channel exists, and the read loop starts only after the
            // Session is built, so readJob is set before anything else can close it.
            conn.send(established.hs3)
            val channel = SecureChannel(
                pc, established.chosenSuite,
                established.keys.kC2d, established.keys.kD2c,
                streamId,
            )
            val session = Session(conn, streamId, established.chosenSuite, channel)
            session.readJob = scope.launch { session.readLoop() }
            return session
        } catch (e: Exception) {
            try { conn.close() } catch (_: Exception) {}
            throw e
        }
    }

    /**
     * Holds one relay stream with its negotiated suite and channel, shared by concurrent request()
     * callers and the background readLoop.
     */
    inner class Session(
        internal val conn: RelayConnection,
        internal val streamId: String,
        val chosenSuite: SuiteId,
        internal val channel: SecureChannel,
    ) {
        /**
         * Keeps seal calls for requests and bye from running at the same time on the shared
         * channel.
         */
        private val sendMutex = Mutex()
        /**
         * Maps request id to its waiter. An entry leaves through a response, a send failure, a
         * timeout, or the drain in markClosed, whichever comes first.
         */
        private val pending = HashMap<String, CompletableDeferred<RequestOutcome>>()
        private val pendingMutex = Mutex()
        internal var readJob: Job? = null

        /**
         * There is no replay. With no subscribers, events are dropped; a subscriber more than 64
         * events behind makes emit suspend the read loop.
         */
        private val _events = MutableSharedFlow<PushEvent>(extraBufferCapacity = 64)
        val events: SharedFlow<PushEvent> get() = _events

        /**
         * The first reason recorded wins, and non-null means closed.
         */
        var closeReason: String? = null
            private set
        val isClosed: Boolean get() = closeReason != null

        /**
         * A failed channel.open or decode error ends the loop through the catch. Only a "bye" sys
         * message sets a specific reason (its reason or "shutdown"); closed streams, close frames,
         * errors and end of input all become "transport".
         */
        internal suspend fun readLoop() {
            var bye: String? = null
            try {
                for (f in conn.incoming) {
                    when (f) {
                        is DataFrame -> if (f.streamId == streamId) {
                            val plaintext = channel.open(f)
                            when (val msg = CommandCodec.decodeOrNull(plaintext)) {
                                is InnerMessage.Response -> completePending(msg.response.id, RequestOutcome.Response(msg.response))
                                is InnerMessage.Event -> _events.emit(msg.event)
                                is InnerMessage.Sys -> if (msg.sys.sys == "bye") { bye = msg.sys.reason ?: "shutdown"; break }
                                else -> { /* reserved / request / unknown: ignorieren */ }
                            }
                        }
                        is StreamFrame -> if (f.streamId == streamId && f.event == "closed") break
                        is CloseFrame -> if (f.streamId == streamId) break
                        else -> { /* ignorieren */ }
                    }
                }
            } catch (_: Exception) {
                // Fehler beenden nur die Schleife; Aufräumen folgt im finally.
            } finally {
                // However the loop ended, pending requests are failed and the connection is
                // closed.
                markClosed(bye ?: "transport")
                try { conn.close() } catch (_: Exception) {}
            }
        }

        /**
         * The entry is removed under the lock and completed outside it. An unknown id, or one
         * whose request already timed out, finds nothing and is ignored.
         */
        private suspend fun completePending(id: String, outcome: RequestOutcome) {
            val c = pendingMutex.withLock { pending.remove(id) }
            c?.complete(outcome)
        }

        /**
         * This runs from both readLoop and close(). Drained waiters get the first recorded reason,
         * not necessarily this argument. Example: a bye with "update" followed by
         * close("shutdown") leaves closeReason as "update".
         */
        private fun markClosed(reason: String) {
            if (closeReason == null) closeReason = reason
            channel.kill()
            val drained = pending.values.toList()
            pending.clear()
            drained.forEach { it.complete(RequestOutcome.SessionClosed(closeReason)) }
        }

        suspend fun request(
            cmd: String,
            args: JsonObject = JsonObject(emptyMap()),
            timeout: Duration = config.requestTimeout,
        ): RequestOutcome {
            // The completer is registered before sending, so a fast response still finds it.
            if (isClosed) return RequestOutcome.SessionClosed(closeReason)
            val id = uuid4(pc.provider)
            val completer = CompletableDeferred<RequestOutcome>()
            pendingMutex.withLock { pending[id] = completer }
            // The request timestamp uses the skew-calibrated clock.
            val req = CommandRequest(cmd, id, calibratedNowSeconds(), args)
            try {
                val frame = sendMutex.withLock {
                    channel.seal(CommandCodec.encode(InnerMessage.Request(req)))
                }
                conn.send(frame)
            } catch (_: Exception) {
                pendingMutex.withLock { pending.remove(id) }
                // A seal or send failure returns SessionClosed instead of throwing, using
                // "transport" if no reason is recorded yet.
                return RequestOutcome.SessionClosed(closeReason ?: "transport")
            }
            // On timeout the entry is removed, so a late response is dropped by completePending.
            return withTimeoutOrNull(timeout) { completer.await() } ?: run {
                pendingMutex.withLock { pending.remove(id) }
                RequestOutcome.Timeout
            }
        }

        /**
         * The bye and CloseFrame are sent only while still open, and each is best effort.
         * Cancelling readJob runs its finally, which keeps the reason already set here.
         */
        suspend fun close(reason: String = "shutdown") {
            if (!isClosed) {
                try {
                    val frame = sendMutex.withLock {
                        channel.seal(CommandCodec.encode(InnerMessage.Sys(SysMessage.bye(reason))))
                    }
                    conn.send(frame)
                } catch (_: Exception) { /* best effort */ }
                try {
                    conn.send(CloseFrame(streamId = streamId, reason = reason))
                } catch (_: Exception) { /* best effort */ }
            }
            markClosed(reason)
            readJob?.cancel()
            try { conn.close() } catch (_: Exception) {}
        }
    }
}
