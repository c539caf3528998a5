/*
 * Runs the desktop end of the relay protocol. startHosting registers with a HostFrame and loops
 * over serve and reconnect; serve routes each incoming frame, and onData hands it to an
 * established Session or drives the hs1/hs3 resume handshake until establish creates a
 * SecureChannel session. Requests decoded in onSessionData run as children of the session's job
 * through execute, which checks scope, desktop connection, policy and confirmation before dispatch
 * and audits the outcome. sessions and pendingResumes are keyed by stream id and shared by the
 * serve loop, request coroutines and public calls; dropStream is the only place a session is
 * removed.
 */
package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.channel.SecureChannel
import com.weldenor.trading.lot.relay.command.CommandCodec
import com.weldenor.trading.lot.relay.command.CommandErrorCode
import com.weldenor.trading.lot.relay.command.CommandRegistry
import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.command.CommandResponse
import com.weldenor.trading.lot.relay.command.InnerMessage
import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.command.SysCommands
import com.weldenor.trading.lot.relay.command.SysMessage
import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.SigningPrivateKey
import com.weldenor.trading.lot.relay.pairing.PairingDesktop
import com.weldenor.trading.lot.relay.ports.AllowAllPolicy
import com.weldenor.trading.lot.relay.ports.AllowedController
import com.weldenor.trading.lot.relay.ports.Allowlist
import com.weldenor.trading.lot.relay.ports.AuditEntry
import com.weldenor.trading.lot.relay.ports.AuditSink
import com.weldenor.trading.lot.relay.ports.CommandDispatcher
import com.weldenor.trading.lot.relay.ports.CommandPolicy
import com.weldenor.trading.lot.relay.ports.ConfirmResult
import com.weldenor.trading.lot.relay.ports.ConfirmationGate
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relay.ports.PairStatus
import com.weldenor.trading.lot.relay.ports.PolicyDecision
import com.weldenor.trading.lot.relay.ports.PolicyResult
import com.weldenor.trading.lot.relay.ports.SecureStore
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.resume.ReplayCache
import com.weldenor.trading.lot.relay.resume.ResumeDesktop
import com.weldenor.trading.lot.relay.wire.BindFrame
import com.weldenor.trading.lot.relay.wire.CloseFrame
import com.weldenor.trading.lot.relay.wire.DataFrame
import com.weldenor.trading.lot.relay.wire.HostFrame
import com.weldenor.trading.lot.relay.wire.PingFrame
import com.weldenor.trading.lot.relay.wire.PongFrame
import com.weldenor.trading.lot.relay.wire.StreamFrame
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Desktop-Seite (Host) des Relay-Protokolls.
 *
 * [startHosting] meldet den Desktop als Host beim Relay an ([HostFrame]) und bedient die Streams, die
 * Controller öffnen: Resume-Handshake (hs1/hs2/hs3 über [ResumeDesktop]), danach ein [SecureChannel]
 * je Stream. Eingehende Kommandos laufen durch Scope, [CommandPolicy] und [ConfirmationGate], dann an
 * den [CommandDispatcher]; jede Ausführung geht ins [AuditSink]. Bricht die Verbindung ab, wird nach
 * [DesktopEngineConfig.reconnectDelay] neu verbunden. [beginPairing] koppelt einen neuen Controller
 * über einen eigenen Rendezvous-Stream (`bind`).
 */
class DesktopRelayEngine(
    private val pc: ProtocolCrypto,
    private val connector: RelayConnector,
    private val secureStore: SecureStore,
    internal val allowlist: Allowlist,
    private val registry: CommandRegistry,
    private val dispatcher: CommandDispatcher,
    private val confirmationGate: ConfirmationGate,
    private val auditSink: AuditSink,
    val config: DesktopEngineConfig,
    private val scope: CoroutineScope,
    private val policy: CommandPolicy = AllowAllPolicy,
    internal val clock: Clock = Clock.System,
) {
    /** Wird mit der neuen Host-ID aufgerufen, wenn diese wechselt. */
    var onHostIdRotated: ((ByteArray) -> Unit)? = null

    /**
     * Established sessions by relay stream id; entries leave only through dropStream.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * Streams that passed hs1 and wait for hs3; the entry goes at hs3, in closeStream, in
     * dropStream and in closeAll.
     */
    private val pendingResumes = ConcurrentHashMap<String, ResumeDesktop.PendingSession>()
    /**
     * Rebuilt from sessions by publishSessions on every add and drop, sorted by since.
     */
    private val _activeSessions = MutableStateFlow<List<ControllerSessionInfo>>(emptyList())

    /** Die aufgebauten E2E-Sessions. */
    val activeSessions: StateFlow<List<ControllerSessionInfo>> get() = _activeSessions

    /**
     * Volatile because setDesktopConnected may run on another thread than the request coroutines
     * that read it in execute.
     */
    @Volatile private var desktopConnected = false
    /**
     * Set by startHosting; beginPairing loads the identity itself when this is still null.
     */
    private var identity: Pair<ByteArray, SigningPrivateKey>? = null
    private var hostingJob: Job? = null
    private var connection: RelayConnection? = null
    /**
     * The first argument is twice the skew in whole seconds, 60 for a 30-second skew; one cache
     * serves every connection's resume handler.
     */
    private val replayCache = ReplayCache(2 * config.skew.inWholeSeconds, clock)
    /**
     * Times of accepted hs1 handshakes within the last minute, guarded by synchronizing on the
     * deque itself.
     */
    private val handshakeTimes = ArrayDeque<Instant>()

    /** Eine aufgebaute E2E-Session auf einem Relay-Stream. */
    inner class Session internal constructor(
        val info: ControllerSessionInfo,
        internal val controller: AllowedController,
        internal val conn: RelayConnection,
        private val channel: SecureChannel,
    ) {
        /** Zählt jede empfangene Nachricht; die Idle-Überwachung vergleicht Schnappschüsse. */
        @Volatile var activityCount: Long = 0
            internal set
        // Serializes sending so concurrent responses and events do not interleave on the channel.
        private val sendMutex = Mutex()

        /** Parent of the session's coroutines (requests, idle watch, age limit). */
        internal val job: Job = SupervisorJob(scope.coroutineContext[Job])

        // Sealing happens under the lock too, so the order of sealed frames matches their order on
        // the connection.
        internal suspend fun send(msg: InnerMessage) = sendMutex.withLock {
            conn.send(channel.seal(CommandCodec.encode(msg)))
        }

        // Throws on any channel violation; onSessionData then closes the session.
        internal suspend fun open(frame: DataFrame): ByteArray = channel.open(frame)

        // Called by dropStream before the session's job is cancelled.
        internal fun kill() = channel.kill()
    }

    /** TWS-Verbindung des Desktops; zustandsändernde Kommandos brauchen sie. */
    fun setDesktopConnected(connected: Boolean) {
        // Read by execute: while false, commands marked mutating get NOT_READY.
        desktopConnected = connected
    }

    /** Meldet den Host beim Relay an und bedient ihn, bis [stopHosting]. */
    suspend fun startHosting() {
        // Only one hosting loop at a time; stopHosting resets the job so hosting can start again.
        check(hostingJob == null) { "Hosting läuft bereits" }
        // The identity is kept for beginPairing and for the resume handler built for each
        // connection.
        val id = requireNotNull(secureStore.loadOrCreateIdentity()) { "keine Desktop-Identität" }
        identity = id
        val regToken = requireNotNull(secureStore.loadOrCreateHostRegToken()) { "kein Registrierungs-Token" }
        // The first connect throws to the caller; later reconnects retry after reconnectDelay.
        val first = register(regToken)
        // The loop serves the current connection until its incoming frames end, closes all
        // sessions as TRANSPORT, waits and registers again; a failed register leaves conn null, so
        // the next round only waits.
        hostingJob = scope.launch {
            var conn: RelayConnection? = first
            while (isActive) {
                if (conn != null) {
                    serve(conn, newResumeDesktop(id))
                    closeAll(CloseReason.TRANSPORT)
                }
                delay(config.reconnectDelay)
                // Cancellation is rethrown so stopHosting can end the loop even during a
                // reconnect.
                conn = try { register(regToken) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
            }
        }
    }

    private suspend fun register(regToken: ByteArray): RelayConnection {
        val conn = connector.connect(config.relayUrl)
        conn.send(HostFrame(hostId = Base64Url.encode(config.hostId), regToken = Base64Url.encode(regToken)))
        // Overwritten on each register, so stopHosting closes the latest connection.
        connection = conn
        return conn
    }

    /**
     * A new handler per connection, sharing the engine's allowlist and replay cache.
     */
    private fun newResumeDesktop(id: Pair<ByteArray, SigningPrivateKey>) = ResumeDesktop(
        pc, id.first, id.second, config.hostId, allowlist, replayCache,
        config.acceptedSuites, config.minSuite, config.skew, clock,
    )

    /** Schließt alle Sessions und trennt vom Relay. */
    suspend fun stopHosting() {
        // The loop is cancelled first so it cannot reconnect while the sessions are being closed.
        hostingJob?.cancel()
        hostingJob = null
        // Sends bye and close on each session while the relay connection is still open.
        closeAll(CloseReason.SHUTDOWN)
        // Errors on close are ignored; the reference is cleared either way.
        connection?.let { try { it.close() } catch (_: Exception) {} }
        connection = null
    }

    private suspend fun serve(conn: RelayConnection, resume: ResumeDesktop) {
        // Runs until the connection's incoming frames end, which is what makes startHosting
        // reconnect.
        for (f in conn.incoming) {
            try {
                // Data and close frames without a stream id are skipped; a stream frame matters
                // only when its event is closed.
                when (f) {
                    is DataFrame -> f.streamId?.let { onData(conn, resume, it, f) }
                    is StreamFrame -> if (f.event == "closed") dropStream(f.streamId)
                    is CloseFrame -> f.streamId?.let { dropStream(it) }
                    is PingFrame -> conn.send(PongFrame())
                    else -> { /* host/open/bind/pong/error: nichts zu tun */ }
                }
            } catch (e: CancellationException) {
                // Cancellation must pass through, or stopHosting could not end serve.
                throw e
            } catch (_: Exception) {
                // Ein fehlerhafter Frame betrifft nur seinen Stream; die Verbindung bleibt.
            }
        }
    }

    private suspend fun onData(conn: RelayConnection, resume: ResumeDesktop, streamId: String, f: DataFrame) {
        // An established stream goes straight to its session, so handshake labels are read only
        // for streams without one.
        sessions[streamId]?.let { return onSessionData(it, f) }
        when (f.hs) {
            "hs1" -> {
                // The rate limit is checked before any handshake work; over the limit the stream
                // closes with no reason code.
                if (!handshakeAllowed()) return closeStream(conn, streamId, null)
                when (val r = resume.onHs1(streamId, f)) {
                    is ResumeDesktop.Hs1Result.Proceed -> {
                        // The pending state is stored before hs2 is sent, so an hs3 that arrives
                        // right after finds it.
                        pendingResumes[streamId] = r.pending
                        conn.send(r.hs2)
                    }
                    // Only a suite mismatch is reported with a reason; other refusals close
                    // without one.
                    ResumeDesktop.Hs1Result.SuiteMismatch -> closeStream(conn, streamId, ReasonCode.SUITE_MISMATCH)
                    ResumeDesktop.Hs1Result.SilentClose -> closeStream(conn, streamId, null)
                }
            }
            "hs3" -> {
                // An hs3 without a successful hs1 on this stream is refused; removing the entry
                // also keeps a second hs3 from reusing it.
                val pending = pendingResumes.remove(streamId) ?: return closeStream(conn, streamId, null)
                // A failed hs3 check closes the stream; its pending entry is already gone.
                if (resume.onHs3(pending, f)) establish(conn, streamId, pending) else closeStream(conn, streamId, null)
            }
            else -> closeStream(conn, streamId, null)
        }
    }

    /** Höchstens [DesktopEngineConfig.handshakeRatePerMinute] Handshakes je Minute. */
    private fun handshakeAllowed(): Boolean = synchronized(handshakeTimes) {
        val now = clock.now()
        // With a limit of 3, handshakes at 0 s, 20 s and 40 s block one at 50 s; at 61 s the 0 s
        // entry is a minute old, is removed, and the new one is admitted.
        while (handshakeTimes.isNotEmpty() && now - handshakeTimes.first() >= 1.minutes) handshakeTimes.removeFirst()
        // Refused attempts are not recorded, so they do not extend the block.
        if (handshakeTimes.size >= config.handshakeRatePerMinute) return false
        handshakeTimes.addLast(now)
        true
    }

    private suspend fun closeStream(conn: RelayConnection, streamId: String, reason: String?) {
        // Forgetting the half-done handshake makes a later hs3 on this stream fail.
        pendingResumes.remove(streamId)
        conn.send(CloseFrame(streamId = streamId, reason = reason))
    }

    private suspend fun establish(conn: RelayConnection, streamId: String, p: ResumeDesktop.PendingSession) {
        val rec = p.controller
        val now = clock.now()
        val info = ControllerSessionInfo(streamId, rec.cIdPub, rec.label, rec.scopes, p.chosenSuite, now, now)
        val channel = SecureChannel(pc, p.chosenSuite, p.keys.kD2c, p.keys.kC2d, streamId)
        val session = Session(info, rec, conn, channel)
        // Registered before the watchers start, so closeSession from them finds the session.
        sessions[streamId] = session
        // A resume proves the controller holds the pairing, so a lost msg3 no longer matters.
        allowlist.setStatus(rec.cIdPub, PairStatus.ACTIVE)
        // Both watchers run in the session's job, so the cancel in dropStream stops them.
        scope.launch(session.job) { watchSessionIdle(this@DesktopRelayEngine, session, streamId) }
        scope.launch(session.job) {
            // After maxSessionAge the session is closed with REKEY, whatever its activity.
            delay(config.maxSessionAge)
            closeSession(streamId, CloseReason.REKEY)
        }
        publishSessions()
    }

    private suspend fun onSessionData(session: Session, f: DataFrame) {
        val plaintext = try {
            session.open(f)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The channel is dead after any violation, so the session ends.
            return closeSession(session.info.streamId, CloseReason.TRANSPORT)
        }
        // Counted only after decryption succeeded, so frames that fail to open never add activity.
        session.activityCount++
        when (val msg = CommandCodec.decodeOrNull(plaintext)) {
            is InnerMessage.Request -> scope.launch(session.job) { answer(session, msg.request) }
            is InnerMessage.Sys -> if (msg.sys.sys == SysMessage.BYE) dropStream(session.info.streamId)
            else -> { /* Antworten/Events vom Controller: ignorieren */ }
        }
    }

    /**
     * Any failure in execute becomes an INTERNAL error for req.id, so the controller gets an
     * answer unless sending fails.
     */
    private suspend fun answer(session: Session, req: CommandRequest) {
        val response = try {
            execute(session, req)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CommandResponse.error(req.id, CommandErrorCode.INTERNAL, e.message)
        }
        try {
            session.send(InnerMessage.Response(response))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A response that cannot be sent ends the session as TRANSPORT.
            closeSession(session.info.streamId, CloseReason.TRANSPORT)
        }
    }

    private suspend fun execute(session: Session, req: CommandRequest): CommandResponse {
        val info = session.info
        // Reserved sys names are answered before the registry lookup and leave no audit entry.
        if (SysCommands.isReservedName(req.cmd)) return sysCommand(req)
        // Unknown commands also return before the audit entry is written.
        val d = registry.resolve(req.cmd) ?: return CommandResponse.error(req.id, CommandErrorCode.UNKNOWN_CMD)
        var policyResult = PolicyResult.NONE
        var confirmResult = ConfirmResult.NONE
        // The checks run in order of scope, desktop connection, policy and confirmation; the first
        // failure decides the error code and later checks are not reached.
        val response = when {
            // A command with no scope is open to every session.
            d.scope != null && d.scope !in info.scopes -> CommandResponse.error(req.id, CommandErrorCode.SCOPE_DENIED)
            d.mutating && !desktopConnected -> CommandResponse.error(req.id, CommandErrorCode.NOT_READY)
            else -> when (val decision = policy.check(info, req)) {
                is PolicyDecision.Deny -> {
                    policyResult = PolicyResult.DENIED
                    CommandResponse.error(req.id, CommandErrorCode.POLICY_DENIED, decision.msg)
                }
                PolicyDecision.Allow -> {
                    policyResult = PolicyResult.ALLOWED
                    try {
                        // confirmResult stays NONE for commands without confirmation, which the
                        // check below lets through.
                        if (d.requiresConfirmation) confirmResult = confirm(session, req)
                        if (confirmResult == ConfirmResult.DENIED) {
                            CommandResponse.error(req.id, CommandErrorCode.CONFIRM_REJECTED)
                        } else {
                            dispatcher.handle(info, req)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Errors from the gate or the dispatcher become INTERNAL; the audit still
                        // records the policy and confirm results reached.
                        CommandResponse.error(req.id, CommandErrorCode.INTERNAL, e.message)
                    }
                }
            }
        }
        // Every registry command, refused or not, is audited with its sorted argument names only,
        // not their values.
        auditSink.append(
            AuditEntry(
                clock.now(), fingerprint(info.cIdPub), info.label, info.streamId, info.chosenSuite,
                req.cmd, req.id, req.args.keys.sorted().joinToString(","), policyResult, confirmResult,
                if (response.ok) "ok" else response.error?.code ?: CommandErrorCode.INTERNAL,
            ),
        )
        return response
    }

    /** Ein scharf geschalteter Controller (armedUntil in der Zukunft) braucht keine Rückfrage. */
    private suspend fun confirm(session: Session, req: CommandRequest): ConfirmResult {
        // ARMED skips the gate only while now is before armedUntil; at that exact instant the
        // dialog is used again.
        val armedUntil = session.controller.armedUntil
        if (armedUntil != null && clock.now() < armedUntil) return ConfirmResult.ARMED
        return if (confirmationGate.confirm(session.info, req)) ConfirmResult.DIALOG else ConfirmResult.DENIED
    }

    private fun sysCommand(req: CommandRequest): CommandResponse = when (req.cmd) {
        SysCommands.PING -> CommandResponse.ok(req.id)
        // The engine clock is answered in epoch seconds under ts.
        SysCommands.TIME -> CommandResponse.ok(req.id, JsonObject(mapOf("ts" to JsonPrimitive(clock.now().epochSeconds))))
        else -> CommandResponse.error(req.id, CommandErrorCode.UNKNOWN_CMD)
    }

    /**
     * The audit fingerprint is the first 8 bytes of the SHA-256 of the controller key,
     * Base64url-encoded.
     */
    private suspend fun fingerprint(cIdPub: ByteArray): String =
        Base64Url.encode(pc.provider.sha256(cIdPub).copyOfRange(0, 8))

    /** Sendet [event] an die Session [session]; false, wenn sie nicht (mehr) besteht. */
    suspend fun sendEventToSession(session: ControllerSessionInfo, event: PushEvent): Boolean {
        // The key check keeps an event from reaching another controller that holds the same stream
        // id.
        val s = sessions[session.streamId]?.takeIf { it.info.cIdPub.contentEquals(session.cIdPub) } ?: return false
        return try {
            s.send(InnerMessage.Event(event))
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed send only reports false; the session is not closed here.
            false
        }
    }

    /** Wie [sendEventToSession]. */
    suspend fun sendEvent(session: ControllerSessionInfo, event: PushEvent): Boolean = sendEventToSession(session, event)

    /** Sendet [event] an alle Sessions; nicht zustellbare werden übergangen. */
    suspend fun broadcast(event: PushEvent) {
        // Iterates a snapshot, so sessions dropped meanwhile fail the lookup and are skipped.
        for (s in sessions.values.toTypedArray()) sendEventToSession(s.info, event)
    }

    /** Widerruft einen Controller und schließt seine Sessions. */
    suspend fun revoke(cIdPub: ByteArray) {
        // The controller is revoked in the allowlist before its sessions are closed with REVOKED.
        allowlist.revoke(cIdPub)
        sessions.values.filter { it.info.cIdPub.contentEquals(cIdPub) }
            .forEach { closeSession(it.info.streamId, CloseReason.REVOKED) }
    }

    /** Schließt die Session auf [streamId]: `bye` und `close` an den Controller, dann lokal aufräumen. */
    internal suspend fun closeSession(streamId: String, reason: String) {
        // Unknown or already dropped streams are ignored, so a second call does nothing.
        val s = sessions[streamId] ?: return
        try {
            // bye goes inside the encrypted channel, then the relay gets a CloseFrame; send
            // failures are ignored and local cleanup still runs.
            s.send(InnerMessage.Sys(SysMessage.bye(reason)))
            s.conn.send(CloseFrame(streamId = streamId, reason = reason))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) { /* best effort */ }
        dropStream(streamId)
    }

    /** Forgets the stream locally; the peer has closed it or has been told. */
    private fun dropStream(streamId: String) {
        // The pending handshake is dropped too, so no hs3 can complete on a forgotten stream.
        pendingResumes.remove(streamId)
        val s = sessions.remove(streamId) ?: return
        s.kill()
        publishSessions()
        // Cancelled last: the caller may be one of these coroutines.
        s.job.cancel()
    }

    private suspend fun closeAll(reason: String) {
        // Iterates a copy of the keys, since closeSession removes entries.
        sessions.keys.toTypedArray().forEach { closeSession(it, reason) }
        // Half-done handshakes are cleared as well, as they belong to the connection being given
        // up.
        pendingResumes.clear()
    }

    private fun publishSessions() {
        // Built from the whole map rather than step by step, so concurrent adds and drops end on
        // the current set.
        _activeSessions.update { sessions.values.map { it.info }.sortedBy { it.since } }
    }

    /**
     * Startet ein Pairing: neuer QR-Code (gültig [com.weldenor.trading.lot.relay.protocol.Protocol.PS_TTL]),
     * eigener Rendezvous-Stream unter der sid; jeder Schritt wartet höchstens [DesktopEngineConfig.pairingTimeout]. Das Ergebnis kommt über [PairingFlow.result].
     */
    suspend fun beginPairing(approvalGate: PairingApprovalGate): PairingFlow {
        // Uses the identity cached by startHosting, else loads or creates one, so pairing can run
        // without hosting.
        val (dIdPub, dIdPriv) = identity ?: requireNotNull(secureStore.loadOrCreateIdentity()) { "keine Desktop-Identität" }
        val pd = PairingDesktop.create(
            pc, config.pairingSuite, config.relayUrl, dIdPub, dIdPriv, config.hostId, clock,
        )
        // A connection of its own, apart from hosting, bound to the pairing sid in the desktop
        // role.
        val conn = connector.connect(config.relayUrl)
        conn.send(BindFrame(role = "desktop", sid = pd.sidB64))
        val result = CompletableDeferred<PairingOutcome>()
        // The steps run in the engine scope and complete result; the caller gets the QR code at
        // once.
        scope.launch { beginPairingSteps(conn, result, approvalGate, pd) }
        return PairingFlow(pd.qr, result)
    }
}
